/*
 * Routes each launch to the right screen. It reads the registration status stored under
 * "REGISTRATION-STATUS-NEW" in the default SharedPreferences, plus any extras or link data on the
 * incoming intent. With status 1 it wipes local state and starts FirebaseUI sign-in, with status 2
 * it looks up the user's record under "users" in the Realtime Database, and with status 3 it
 * starts sync and forwards to the notices screens. onCreate handles links and sign-up results,
 * onResume acts on the status after a short delay, and onActivityResult and checkRegisteredUser
 * move the status forward. The preferences, editor and Firebase fields set at the top of onCreate
 * are shared by every later callback.
 */
package com.mellezo.board;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;

public class MainActivity extends AppCompatActivity{

    /**
     * Set by the auth listener to the signed-in user's display name, or "ANONYMOUS" when no user
     * is signed in.
     */
    String userName;

    ConstraintLayout parentView;
    LinearLayout normalView;
    /**
     * Cleared when the launch intent carries a "filter" or "sign-up-result" extra; then back exits
     * at once and the status-3 forwarding in onCreate is skipped.
     */
    boolean doubleBackEnabled=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // These are assigned before anything else in onCreate because the branches below,
        // including the early return, already read preferences and Firebase.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        database = FirebaseDatabase.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();
        preferencesEditor = preferences.edit();
        usersReference = database.getReference().child("users");

        Intent receivedIntent = getIntent();
        if (receivedIntent.hasExtra("filter")){
            doubleBackEnabled = false;
        }

        // A stored college code is taken as proof of registration: status becomes 3 and the device
        // subscribes to the "<code>_default" topic on every launch.
        if (!(preferences.getString("C-CODE","")).equals("")){
            preferencesEditor.putInt("REGISTRATION-STATUS-NEW",3).commit();
            FirebaseMessaging.getInstance().subscribeToTopic(preferences.getString("C-CODE", "") + "_default");
        }

        if (receivedIntent.hasExtra("sign-up-result")) {
            doubleBackEnabled = false;
            // The default 7 matches none of the branches, so an extra without a usable value
            // changes nothing here.
            int result = receivedIntent.getIntExtra("sign-up-result", 7);
            if (result == 2) {
                // Android requires super.onCreate before an activity can finish, so it is called
                // even on this early exit.
                super.onCreate(savedInstanceState);
                finish();
                return;
            } else if (result == 1) {
                preferencesEditor = preferences.edit();
                preferencesEditor.putInt("REGISTRATION-STATUS-NEW",3).commit();
                // openExpressLane ignores its View, so null is accepted.
                openExpressLane(null);
                startActivity(new Intent(this, WelcomeActivity.class));
                startSync();
                finish();
            }
            else if (result == 3){
                // Status is set to 1 after resetAndSignIn, which has already cleared the
                // preferences; the stored sign-up code is dropped as well.
                resetAndSignIn();
                preferencesEditor = preferences.edit();
                preferencesEditor.remove("sign-up-code");
                preferencesEditor.putInt("REGISTRATION-STATUS-NEW",1).commit();
            }
        }

        // Registered in onResume and removed in onPause, so sign-out is only acted on while the
        // screen is in the foreground.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user == null) {
                    userName = "ANONYMOUS";
                    // Losing the Firebase user drops status back to 1, so the next onResume also
                    // restarts sign-in.
                    preferencesEditor.putInt("REGISTRATION-STATUS-NEW",1).commit();
                    resetAndSignIn();
                } else {
                    userName = user.getDisplayName();
                }
            }
        };

        // Notification and notice-link shortcuts are honoured only for registered users (status 3).
        // Other users fall through to the normal layout. A sign-up link's code is kept for anyone.
        if (receivedIntent.hasExtra("push_id") && preferences.getInt("REGISTRATION-STATUS-NEW",1)==3){
            Intent intent = new Intent(this, OpenNoticeActivity.class);
            intent.putExtra("pushId", receivedIntent.getStringExtra("push_id"));
            Log.e("Sending for ", intent.getStringExtra("push_id")+"df");
            startActivity(intent);
            finish();
            noticeOpened = true;
        }

        else if (receivedIntent.getAction()!=null && receivedIntent.getAction().equals(Intent.ACTION_VIEW) && receivedIntent.getData()!=null){
            if (receivedIntent.getData().toString().contains("/?notice=") && preferences.getInt("REGISTRATION-STATUS-NEW",1)==3){
                // The push id is the link's "notice" query parameter.
                String pushId = receivedIntent.getData().getQueryParameter("notice");
                Intent intent = new Intent(this, OpenNoticeActivity.class);
                intent.putExtra("pushId", pushId);
                Log.e("Sending for ", pushId);
                startActivity(intent);
                finish();
                noticeOpened = true;
            }
            else if (receivedIntent.getData().toString().contains("/?signup=")){
                preferencesEditor.putString("sign-up-code",receivedIntent.getData().getQueryParameter("signup")).commit();
            }
        }

        // For a registered user opened normally (no filter or sign-up extra, no notice already
        // opened), the activity only forwards and finishes. Data "openTT" opens ExpressLane with
        // an extra, "openCN" opens the create screen, and anything else opens ExpressLane.
        if (preferences.getInt("REGISTRATION-STATUS-NEW",1)==3 && !noticeOpened && doubleBackEnabled){
            if (receivedIntent.getData()!=null && receivedIntent.getData().toString().equals("openTT")) {
                createNoticesIntent();
                richCategoryIntent.putExtra("richCategory", "ExpressLane");
                richCategoryIntent.putExtra(Intent.ACTION_VIEW, "openTT");
                startActivity(richCategoryIntent);
            }
            else if (receivedIntent.getData()!=null && receivedIntent.getData().toString().equals("openCN"))
                startActivity(new Intent(this, CreateNoticeActivity.class));
            else
                openExpressLane(new View(this));
            finish();
        }



        // The theme must be set before super.onCreate for it to apply to the inflated layout.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        parentView = findViewById(R.id.main_activity_parent_view);
        normalView = findViewById(R.id.main_activity_normal_view);
        Log.e("OnCreate","MainAvtivity");

    }

    /**
     * A fresh Intent is built on each call so extras from an earlier category do not carry over.
     */
    void createNoticesIntent () {
        richCategoryIntent = new Intent(this, NoticesListActivity.class);
    }

    public void resetAndSignIn() {
        // The topic name is read from preferences here, before the clear below wipes "C-CODE";
        // reversing the order would unsubscribe from "_default" alone. The listener runs later,
        // after the clear, so its "pushNotifications" flag survives.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(preferences.getString("C-CODE", "") + "_default")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful())
                            Toast.makeText(MainActivity.this, "UnSubscription for push notifications failed", Toast.LENGTH_SHORT).show();
                        else {
                            preferences.edit().putBoolean("pushNotifications", true).apply();
                            Log.e("Push", "Unsubscribed");
                        }
                    }
                });
        // Every stored key is wiped, including the registration status and college code. A sign-up
        // code from a link is kept for SignUpActivity.
        String signUpCode = preferences.getString("sign-up-code", null);
        preferencesEditor.clear().putString("sign-up-code", signUpCode).commit();
        // The helper's upgrade from version 1 to 2 is run directly on the writable database as
        // part of resetting local notice data.
        NoticeDatabaseHelper noticeDatabaseHelper = NoticeDatabaseHelper.getInstance(getApplicationContext());
        noticeDatabaseHelper.onUpgrade(noticeDatabaseHelper.getWritableDatabase(), 1, 2);
        // Sign-in starts only when Play Services are usable. The 636 request code ties the result
        // to the check in onActivityResult.
        if (checkPlayServices(MainActivity.this))
            startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder()
                            .setIsSmartLockEnabled(false, true)
                            .setAvailableProviders(Arrays.asList(
                                new AuthUI.IdpConfig.EmailBuilder().build(),
                                new AuthUI.IdpConfig.GoogleBuilder().build()))
                            .setTosAndPrivacyPolicyUrls("https://www.noticeapp.example/privacy-policy/",
                            "https://www.noticeapp.example/privacy-policy/")
                            .build(),
                    636);
    }


    /**
     * Two separate service starts, one per "action" extra, so NetworkSync receives a channel-data
     * sync and a notice sync as distinct commands.
     */
    void startSync (){
        Intent syncChannelData = new Intent(MainActivity.this, NetworkSync.class);
        syncChannelData.putExtra("action", "actionSyncChannelData");
        startService(syncChannelData);
        Intent syncNotices = new Intent(MainActivity.this, NetworkSync.class);
        syncNotices.putExtra("action", "syncNotices");
        startService(syncNotices);
    }
    int retryLimit = 5;

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-resolvable error shows Google's
     * dialog, and cancelling it finishes this activity; any other error only shows a toast. Both
     * failure paths return false.
     */
    public boolean checkPlayServices(Activity activity) {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 0, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).show();
                Toast.makeText(activity,
                        "Kindly update Google Play Services to use Notice Board", Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(this,
                        "This device did not meet minimum security standards required by Notice Board", Toast.LENGTH_LONG)
                        .show();
            }
            return false;
        }
        return true;
    }
    /**
     * Set when onCreate has already forwarded to OpenNoticeActivity, so the status-3 forwarding
     * does not start a second screen.
     */
    boolean noticeOpened = false;
    /**
     * Cleared in onPause so the delayed check in onResume does nothing if the user left within the
     * delay.
     */
    boolean resumed = true;
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("OnResume","MainAvtivity");
        // Each return to the screen needs two fresh back presses to exit.
        backPressArmed = false;
        firebaseAuth.addAuthStateListener(authStateListener);
        resumed = true;
        // After 500 ms the stored status decides the next step. A missing value defaults to 1, so
        // a fresh install goes straight to sign-in.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (resumed) {
                    if (preferences.getInt("REGISTRATION-STATUS-NEW", 1) == 2)
                        checkRegisteredUser();
                    else if (preferences.getInt("REGISTRATION-STATUS-NEW", 1) == 1)
                        resetAndSignIn();
                    else {
                        startSync();
                    }
                }
            }
        },500);
        Log.e("OnResume","MainAvtivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        firebaseAuth.removeAuthStateListener(authStateListener);
    }

    /**
     * Armed by the first back press and checked on the second; reset in onResume.
     */
    boolean backPressArmed;
    @Override
    public void onBackPressed() {
        // The first press only shows the snackbar and arms; a press while armed calls
        // super.onBackPressed and exits.
        if(doubleBackEnabled) {
            if (backPressArmed)
                super.onBackPressed();
            Snackbar.make(parentView, "Press back again to exit the app", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            backPressArmed = true;
        }
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    FirebaseUser currentUser;
    @SuppressLint("RestrictedApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the sign-in flow started in resetAndSignIn are handled; other request
        // codes are ignored.
        if (requestCode == 636) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            // Successfully signed in
            if (resultCode == RESULT_OK) {
                // Status 2 is stored before the profile lookup, so if the activity is left before
                // the lookup answers, the next onResume retries checkRegisteredUser instead of
                // signing in again.
                currentUser = FirebaseAuth.getInstance().getCurrentUser();
                Crashlytics.setUserIdentifier(currentUser.getEmail());
                preferencesEditor.putInt("REGISTRATION-STATUS-NEW",2).commit();
                checkRegisteredUser();

            } else {
                // Any failed or cancelled sign-in resets status to 1.
                preferencesEditor.putInt("REGISTRATION-STATUS-NEW",1).commit();
                // Sign in failed
                if (response == null) {
                    Toast.makeText(this, "You must first sign in to use " + getString(R.string.app_name), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                // Error code 1 shows a connection message and finishes; code 2 shows a Play
                // Services message but leaves the activity open; other codes only reset the
                // status.
                if (response.getError().getErrorCode() == 1) {
                    Toast.makeText(this, "We're having trouble connecting to our servers. Please check your internet connection.", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                if (response.getError().getErrorCode() == 2) {
                    Toast.makeText(this, getString(R.string.app_name) + " requires the latest version of Google Play Services installed on your device.", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

    }

    public void checkRegisteredUser(){
        // Firebase references and the current user are fetched again here because this also runs
        // from the delayed onResume check, not only after sign-in.
        usersReference = database.getReference().child("users");
        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = firebaseAuth.getCurrentUser();
        if (currentUser == null) {
            resetAndSignIn();
            return;
        }
        // One read of users/<uid>. A record without an "email" child sends the user to
        // SignUpActivity at status 2; otherwise the profile is cached and the status moves to 3.
        usersReference.child(currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.hasChild("email")) {
                    preferencesEditor.putInt("REGISTRATION-STATUS-NEW",2).commit();
                    Intent intent = new Intent(MainActivity.this, SignUpActivity.class);
                    startActivity(intent);
                    finish();

                }
                else {
                    startSync();
                    preferencesEditor = preferences.edit();
                    preferencesEditor.putString("NAME", currentUser.getDisplayName());
                    // The profile fields are committed first, then status 3 in a second commit, so
                    // C-CODE is already stored when the topic name is built below.
                    preferencesEditor.putString("ROLL", dataSnapshot.child("rollNo").getValue().toString());
                    preferencesEditor.putString("C-CODE", dataSnapshot.child("collegeCode").getValue().toString());
                    preferencesEditor.putString("USER-TYPE", dataSnapshot.child("userType").getValue().toString());
                    preferencesEditor.putString("USER-ID", dataSnapshot.child("uid").getValue().toString());
                    preferencesEditor.commit();
                    preferencesEditor.putInt("REGISTRATION-STATUS-NEW",3).commit();
                    FirebaseMessaging.getInstance().subscribeToTopic(preferences.getString("C-CODE", "") + "_default");

                    // Both ExpressLane and WelcomeActivity are started; the welcome screen is
                    // started last.
                    openExpressLane(null);
                    Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                    Toast.makeText(MainActivity.this, "Glad to see you back!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read leaves status at 2, so the lookup runs again the next time this
                // activity resumes.
                Toast.makeText(MainActivity.this, "Database error, please try again later", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    // Main Card Views

    public void openAddNotice (View view){
        startActivity(new Intent(this, CreateNoticeActivity.class));
    }


    /**
     * Opens the notices list filtered to the "Course Updates" category.
     */
    public void openCourse (View view){
        createNoticesIntent();
        richCategoryIntent.putExtra("richCategory","Course Updates");
        startActivity(richCategoryIntent);
    }

    /**
     * Also called from code with a null or throwaway View, since the argument is never read.
     */
    public void openExpressLane (View view){
        createNoticesIntent();
        richCategoryIntent.putExtra("richCategory","ExpressLane");
        startActivity(richCategoryIntent);
    }


    FirebaseDatabase database;
    FirebaseAuth firebaseAuth;
    FirebaseAuth.AuthStateListener authStateListener;

    DatabaseReference usersReference;
    SharedPreferences preferences;
    /**
     * Shared editor used by several callbacks; it is sometimes replaced by a fresh
     * preferences.edit() before a batch of writes.
     */
    SharedPreferences.Editor preferencesEditor;

    /**
     * Rebuilt by createNoticesIntent before each use, then given a "richCategory" extra by the
     * caller.
     */
    Intent richCategoryIntent;
}
