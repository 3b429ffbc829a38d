/*
 * Completes account setup for a signed-in user by checking a college sign-up code, collecting a
 * roll or ID number and writing the user record. The code comes from the "sign-up-code"
 * preference, or from the input once 8 characters are typed. validateSignUpCode reads
 * colleges/<code> once to set codeValid, which shows or hides the finish button. Password accounts
 * with an unverified email first get a verification mail and a background poll. finish(View)
 * writes the record under users and then under the college code, saves the profile to preferences
 * and opens MainActivity.
 */
package com.mellezo.board;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;

public class SignUpActivity extends AppCompatActivity {


    /**
     * codeValid controls whether the finish button is visible. It is kept across resumes.
     */
    Boolean isSocialLogin = false, verificationInProgress = false, codeValid = false;
    ProgressDialog progressDialog;
    LinearLayout signUpNormalView;
    RelativeLayout authorizeMailView, parentView, enterCodeView;
    Button verifyMailButton, tryAgainButton, finishButton;
    TextView verificationMailStatus, collegeInfo, identificationType;
    EditText rollNoInput,signUpCodeInput;
    String userPost, identifier, collegeCode,signUpCode;
    ArrayList tempList;
    Float defaultElevation;
    ActionBar actionBar;


    /**
     * Read in onCreate and replaced on every checkEmailVerified call, so finish(View) and the
     * email messages use whichever user object was stored last.
     */
    FirebaseUser currentUser;
    FirebaseDatabase database;
    DatabaseReference collegesReference, rootReference;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor preferencesEditor;
    UserDetails userDetails;
    FirebaseAuth auth;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        auth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance();
        collegesReference = database.getReference().child("colleges");
        finishButton = findViewById(R.id.sign_up_finish);
        currentUser = auth.getCurrentUser();
        parentView = findViewById(R.id.parent_view_sign_up);
        signUpCodeInput = findViewById(R.id.sign_up_code);
        enterCodeView = findViewById(R.id.sign_enter_code_view);
        // openMainActivity calls Activity.finish, which does not return from onCreate, so the
        // setup below still runs when there is no user.
        if (auth.getCurrentUser() == null)
            openMainActivity(3);

        actionBar = getSupportActionBar();
        codeValid = false;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SignUpActivity.this);
        defaultElevation = actionBar.getElevation();
        // The action bar's own elevation is kept in defaultElevation before being set to zero.
        actionBar.setElevation(0f);
        identificationType = findViewById(R.id.identification_type);
        tempList = new ArrayList<>();
        rootReference = database.getReference();
        rollNoInput = findViewById(R.id.user_roll_no);
        collegeInfo = findViewById(R.id.user_college_info);
        signUpNormalView = findViewById(R.id.sign_up_normal_view);
        verifyMailButton = findViewById(R.id.verify_mail_button);
        tryAgainButton = findViewById(R.id.try_again_button);
        verificationMailStatus = findViewById(R.id.verification_mail_status);
        authorizeMailView = findViewById(R.id.sign_up_activity_authorize_mail_view);


        // "Null" is the sentinel for no stored code. Any stored value is validated at once and the
        // entry view is hidden, so the user never has to type it.
        signUpCode = sharedPreferences.getString("sign-up-code","Null");
        if(!signUpCode.equals("Null")) {
            enterCodeView.setVisibility(View.GONE);
            validateSignUpCode();
        }
        else{
            enterCodeView.setVisibility(View.VISIBLE);
            signUpCodeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A complete code has 8 characters
                    if (s.length() == 8 && signUpCodeInput.hasFocus()) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(signUpCodeInput.getWindowToken(), 0);
                        // Only an exact length of 8 triggers this, so pasting 9 characters does
                        // nothing, and each later edit that brings the text back to 8 characters
                        // validates again. The focus check keeps text that is set without focus
                        // from firing it.
                        signUpCode = signUpCodeInput.getText().toString();
                        validateSignUpCode();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

        }


    }

    /**
     * Shows a blocking dialog and reads colleges/<signUpCode> once. A node counts as a valid code
     * only if it has a "post" child, and such a node must also hold "identifier", "name" and
     * "code", since those are converted with toString without a null check.
     */
    void validateSignUpCode() {

        progressDialog = ProgressDialog.show(SignUpActivity.this, "", "Validating your code...", true);
        collegesReference.child(signUpCode).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.hasChild("post")) {
                    userPost = dataSnapshot.child("post").getValue().toString();
                    identifier = dataSnapshot.child("identifier").getValue().toString();
                    String collegeUserPost = toRoleName(userPost);
                    String collegeName = dataSnapshot.child("name").getValue().toString();
                    collegeCode = dataSnapshot.child("code").getValue().toString();
                    // Read as a Boolean object: a missing "regAllowed" gives null, which is
                    // treated as open, and only an explicit false closes registration.
                    Boolean regAllowed = dataSnapshot.child("regAllowed").getValue(Boolean.class);
                    String domain = null;
                    if (dataSnapshot.hasChild("domain"))
                        domain = dataSnapshot.child("domain").getValue().toString();
                    // Set before the checks below so that either of them can turn it back to
                    // false; the last value decides the finish button.
                    codeValid = true;
                    progressDialog.dismiss();
                    if (regAllowed != null && !regAllowed) {
                        collegeInfo.setText(collegeName + " is no longer accepting any new registrations. Kindly get in touch with your college authorities for more.");
                        hideOrLabel();
                        codeValid = false;
                    } else {
                        collegeInfo.setText("Kindly proceed only if you are a " + collegeUserPost + " at " + collegeName);
                        identificationType.setText(identifier);
                        identificationType.setVisibility(View.VISIBLE);
                        rollNoInput.setVisibility(View.VISIBLE);
                        progressDialog.dismiss();
                        hideOrLabel();
                        if (domain != null) {
                            if (!isEmailInDomain(currentUser.getEmail(), domain)) {
                                collegeInfo.setText("Please sign out and use your " + domain + " email account.");
                                rollNoInput.setVisibility(View.GONE);
                                hideOrLabel();
                                codeValid = false;
                            }
                        }
                    }
                } else {
                    // Reached for a code whose node has no "post" child, including a code with no
                    // node at all.
                    progressDialog.dismiss();
                    hideOrLabel();
                    Toast.makeText(SignUpActivity.this, "Verification code entered is not correct.", Toast.LENGTH_SHORT).show();
                    collegeInfo.setText("The sign up link provided did not work. Please get in touch with your college authorities to get a sign up code.");

                }
                // Exactly one of these two branches runs, so the button matches the final
                // codeValid.
                if(!codeValid)
                    finishButton.setVisibility(View.GONE);

                if (codeValid) {
                    Log.e("Can", "Finish");
                    finishButton.setVisibility(View.VISIBLE);
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a read error the screen closes through the no-argument Activity.finish,
                // without starting MainActivity.
                Toast.makeText(SignUpActivity.this, "We're having trouble validating your code. Check back later", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                finish();
            }
        });
    }

    private static boolean isEmailInDomain(String email, String domain) {
        String d = domain.trim().toLowerCase(Locale.ROOT);
        if (d.startsWith("@"))
            d = d.substring(1);
        if (d.isEmpty())
            return true;
        if (email == null)
            return false;
        int at = email.lastIndexOf('@');
        if (at < 0)
            return false;
        String host = email.substring(at + 1).trim().toLowerCase(Locale.ROOT);
        return host.equals(d) || host.endsWith("." + d);
    }

    /**
     * Called on each outcome of the code lookup that returns data, so the "or" view is gone once
     * any result is shown.
     */
    public void hideOrLabel(){
        View or = findViewById(R.id.sign_up_or);
        or.setVisibility(View.GONE);
    }

    /**
     * Button handler, separate from the no-argument Activity.finish that openMainActivity and
     * onCancelled use. The roll input must hold at least 6 characters as typed, spaces included;
     * "12345", for example, is refused with a toast and nothing is written.
     */
    public void finish(View view) {

        boolean dontProceed = false;
        if (rollNoInput.getText().toString().length() < 6) {
            Toast.makeText(SignUpActivity.this, "Make sure your "+identifier+" is correct", Toast.LENGTH_LONG).show();
            dontProceed = true;
        }
        if (dontProceed)
            return;

        progressDialog = ProgressDialog.show(SignUpActivity.this, "", "Creating your shiny new account", true);
        String name = currentUser.getDisplayName();
        // The roll number is stored upper-cased, so "ab123c" becomes "AB123C".
        final String email = currentUser.getEmail(),
                uid = currentUser.getUid(),
                rollNo = rollNoInput.getText().toString().toUpperCase();

        userDetails = new UserDetails(email, null, name, uid, rollNo, collegeCode, userPost);
        userDetails.accessCode = signUpCode;
        // Writes the full record, access code included, under users/<uid>; the college copy is
        // written only after this write succeeds.
        rootReference.child("users").child(uid).setValue(userDetails)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Write was successful!
                        userDetails.email = null;
                        // Together with email, these fields are set to null on the same object
                        // before the second write, so the college copy is written without them;
                        // the Gson JSON is only logged.
                        userDetails.accessCode = null;
                        userDetails.downloads = null;
                        userDetails.lastEdited = null;
                        Gson gson = new Gson();
                        String userDetailsJson = gson.toJson(userDetails);
                        Log.e("Writing inside colg",userDetailsJson);
                        // The college copy goes under the top-level child named by the college
                        // code, not under colleges.
                        database.getReference().child(collegeCode).child("users").child(uid).setValue(userDetails)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // commit writes synchronously, so the saved profile and
                                        // the removal of "sign-up-code" are stored before
                                        // MainActivity starts; a later visit to this screen asks
                                        // for a code again.
                                        preferencesEditor = sharedPreferences.edit();
                                        preferencesEditor.putString("NAME", currentUser.getDisplayName());
                                        preferencesEditor.putString("ROLL", userDetails.rollNo);
                                        preferencesEditor.putString("C-CODE", userDetails.collegeCode);
                                        preferencesEditor.putString("USER-TYPE", userDetails.userType);
                                        preferencesEditor.putString("USER-ID", userDetails.uid);
                                        preferencesEditor.remove("sign-up-code");
                                        preferencesEditor.commit();
                                        progressDialog.dismiss();
                                        openMainActivity(1);
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // If this second write fails, the users/<uid> record from the
                                // first write stays and the stored sign-up code is kept.
                                progressDialog.dismiss();
                                e.printStackTrace();
                                Toast.makeText(SignUpActivity.this, "Failed to create your account, code:2", Toast.LENGTH_SHORT).show();
                            }
                        });


                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                        Toast.makeText(SignUpActivity.this, "Failed to create your account, code:1", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Letters are tested on the whole string in the order A, S, F. So "S" gives "Student", "FA"
     * gives "Administration", and a value containing none of them is returned unchanged.
     */
    public String toRoleName(String userPost) {
        if (userPost.contains("A"))
            userPost = "Administration";
        else if (userPost.contains("S"))
            userPost = "Student";
        else if (userPost.contains("F"))
            userPost = "Faculty";
        return userPost;
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected void onResume() {

        verificationInProgress = false;
        // Only the first listed provider is checked. Password accounts with an unverified email
        // must verify before signing up; the mail is sent once, when the verification view is
        // first shown. For any other provider the finish button is hidden until a code is valid.
        if (FirebaseAuth.getInstance().getCurrentUser().getProviders().get(0).contains("password")) {
            if (!currentUser.isEmailVerified() && authorizeMailView.getVisibility() != View.VISIBLE)
                this.showEmailVerification();
        } else {
            isSocialLogin = true;

            if (!codeValid)
                finishButton.setVisibility(View.GONE);

        }
        super.onResume();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sign_up, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sign_out_2) {
            openMainActivity(3);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the result as the "sign-up-result" extra and closes this screen with Activity.finish.
     * The values used are 1 after both records are written, 2 on back press, and 3 when there is
     * no user or sign-out is chosen.
     */
    public void openMainActivity(int i) {
        Intent intent = new Intent(SignUpActivity.this, MainActivity.class);
        intent.putExtra("sign-up-result", i);
        startActivity(intent);
        finish();
    }

    /**
     * Hides both buttons while the mail is being sent. Success shows the verify button and starts
     * the poller; failure shows the try-again button, whose handler sendEmailAgain calls this
     * method again.
     */
    public void showEmailVerification() {

        signUpNormalView.setVisibility(View.GONE);
        authorizeMailView.setVisibility(View.VISIBLE);

        verifyMailButton.setVisibility(View.INVISIBLE);
        tryAgainButton.setVisibility(View.INVISIBLE);

        verificationMailStatus.setText(getString(R.string.verifying_email));
        currentUser.sendEmailVerification().addOnCompleteListener(SignUpActivity.this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                        if (task.isSuccessful()) {
                            Snackbar.make(parentView, "Verification email sent to " + currentUser.getEmail(), Snackbar.LENGTH_LONG).show();
                            verificationMailStatus.setText("An email containing verification link has been sent to " + currentUser.getEmail() + ". We will automatically close this window you once have opened the link provided in email. ");
                            verifyMailButton.setVisibility(View.VISIBLE);

                            // Polls every 5 seconds until the email is verified
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] params) {
                                    // The loop ends when iteration is set to 0, which happens
                                    // after a successful verification check, or when the screen
                                    // is closed.
                                    int iteration = 2;
                                    while (iteration > 1 && !isFinishing()) {
                                        boolean verified = checkEmailVerified();
                                        if (verified) {
                                            iteration = 0;
                                            continue;
                                        }
                                        try {
                                            Thread.sleep(5 * 1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    // Runs on the main thread after the loop ends, whether through
                                    // verification or because the screen is finishing, and swaps
                                    // the verification view back to the sign-up view.
                                    authorizeMailView.setVisibility(View.INVISIBLE);
                                    verifyMailButton.setVisibility(View.INVISIBLE);
                                    signUpNormalView.setVisibility(View.VISIBLE);
                                    super.onPostExecute(o);
                                }
                            }.execute();
                        } else {
                            verificationMailStatus.setText("Failed to send verification mail, kindly check you internet connection and try again.");
                            tryAgainButton.setVisibility(View.VISIBLE);

                        }
                    }
                });
    }

    /**
     * Refreshes the shared auth and currentUser fields on each call, whether from the polling
     * thread or the main thread. reload() is started without waiting for its task, and
     * isEmailVerified reads the user object's state at that moment.
     */
    public boolean checkEmailVerified() {
        auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();
        currentUser.reload();
        if (currentUser.isEmailVerified()) {
            // The polling task calls this from its own thread, so the screen is changed on the
            // main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionBar.setElevation(0f);
                    Snackbar.make(parentView, "Thank you for verifying your email", Snackbar.LENGTH_LONG).show();
                }
            });
            return true;
        }
        return false;
    }

    public void sendEmailAgain(View view) {
        showEmailVerification();

    }

    public void verifyEmail(View view) {
        // The flag is read once the reload has finished, so a link opened just now counts.
        FirebaseAuth.getInstance().getCurrentUser().reload().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Here the check runs on the main thread, so the thank-you snackbar is posted at
                // once; a running poller also sees the flag on its next round and restores the
                // sign-up view.
                if (!checkEmailVerified())
                    Snackbar.make(parentView, "Your mail have not been verified yet, click on the link sent to " + currentUser.getEmail() + " ", Snackbar.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back goes to MainActivity with result 2 instead of simply closing this screen.
        openMainActivity(2);
    }
}
