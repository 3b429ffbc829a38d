/*
 * Robolectric tests for SignUpActivity. seed stores two colleges under "colleges/<code>", one open
 * and one closed to registration, and signs in a verified user whose email is under the college
 * domain. typeCode builds the screen, types a code and idles so the college lookup returns. The
 * tests cover the checked roll number and the two user records written, the rejection cases, a
 * code saved in prefs, email verification while the screen is resumed, and sign-out back to
 * MainActivity.
 */
package com.mellezo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    @Before
    public void seed() throws Exception {
        TestData.reset();
        college("CODE1234", true);
        college("CLOSED12", false);
        // The email is on a subdomain of the college domain and is accepted in the first test.
        FirebaseAuth.getInstance().signIn(new FirebaseUser(TestData.UID, "asha@cs.college.example", "Asha", "google.com", true));
    }

    /**
     * Stores one college record: "post" appears as "Student" in the prompt, "identifier" names the
     * field in messages, "domain" is matched against the user's email, "regAllowed" decides
     * whether sign-up is open, and "code" becomes the user's C-CODE.
     */
    static void college(String code, boolean open) {
        Map<String, Object> college = new HashMap<>();
        college.put("post", "S");
        college.put("identifier", "Roll number");
        college.put("name", "Test College");
        college.put("code", "ABC");
        college.put("domain", "college.example");
        college.put("regAllowed", open);
        TestData.root().child("colleges").child(code).setValue(college);
    }

    /**
     * Focuses the code field before typing, as a user would, then idles so the remote check
     * finishes before the caller asserts.
     */
    static SignUpActivity typeCode(String code) {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.sign_up_code);
        input.requestFocus();
        input.setText(code);
        TestData.idle();
        return activity;
    }

    static String collegeInfo(SignUpActivity activity) {
        return ((TextView) activity.findViewById(R.id.user_college_info)).getText().toString();
    }

    static int finishVisibility(SignUpActivity activity) {
        return activity.findViewById(R.id.sign_up_finish).getVisibility();
    }

    @Test
    public void validCodeAndRollNumberCreateTheAccount() {
        // The open college's code shows the prompt for the college and reveals the finish button.
        SignUpActivity activity = typeCode("CODE1234");
        assertEquals("Kindly proceed only if you are a Student at Test College", collegeInfo(activity));
        assertEquals(View.VISIBLE, finishVisibility(activity));

        ((EditText) activity.findViewById(R.id.user_roll_no)).setText("ab12");
        activity.findViewById(R.id.sign_up_finish).performClick();
        assertEquals("Make sure your Roll number is correct", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.user_roll_no)).setText("cs21b042");
        activity.findViewById(R.id.sign_up_finish).performClick();
        TestData.idle();
        // The full record under users keeps email and accessCode, while the college copy under
        // "ABC/users" has userType but neither of those fields.
        Map<?, ?> user = TestData.read("users/" + TestData.UID);
        assertEquals("CS21B042", user.get("rollNo"));
        assertEquals("asha@cs.college.example", user.get("email"));
        assertEquals("CODE1234", user.get("accessCode"));
        Map<?, ?> collegeCopy = TestData.read("ABC/users/" + TestData.UID);
        assertEquals("S", collegeCopy.get("userType"));
        assertFalse(collegeCopy.containsKey("email"));
        assertFalse(collegeCopy.containsKey("accessCode"));
        assertEquals("ABC", TestData.prefs().getString("C-CODE", null));
        Intent main = shadowOf(activity).getNextStartedActivity();
        // Sign-up result 1 is passed to the next started activity.
        assertEquals(1, main.getIntExtra("sign-up-result", 0));
    }
    @Test
    public void wrongCodeClosedRegistrationAndForeignEmailHideFinish() {
        // An unknown code shows a toast and keeps finish hidden.
        SignUpActivity wrong = typeCode("NOPE0000");
        assertEquals("Verification code entered is not correct.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, finishVisibility(wrong));

        // The closed college explains that registrations are over and keeps finish hidden.
        SignUpActivity closed = typeCode("CLOSED12");
        assertTrue(collegeInfo(closed).contains("no longer accepting any new registrations"));
        assertEquals(View.GONE, finishVisibility(closed));

        // An email outside college.example is told to switch accounts, even with a valid code.
        FirebaseAuth.getInstance().signIn(new FirebaseUser(TestData.UID, "asha@mail.example", "Asha", "google.com", true));
        SignUpActivity foreign = typeCode("CODE1234");
        assertEquals("Please sign out and use your college.example email account.", collegeInfo(foreign));
        assertEquals(View.GONE, finishVisibility(foreign));
    }

    @Test
    public void codeFromALinkIsValidatedWithoutTyping() {
        // A code saved in prefs under "sign-up-code" is checked without typing: the entry view is
        // hidden and finish is shown.
        TestData.prefs().edit().putString("sign-up-code", "CODE1234").commit();
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        SignUpActivity activity = controller.get();
        TestData.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.sign_enter_code_view).getVisibility());
        assertEquals(View.VISIBLE, finishVisibility(activity));
        // Pausing and resuming keeps the validated state.
        controller.pause().resume();
        assertEquals(View.VISIBLE, finishVisibility(activity));
    }

    @Test
    public void unverifiedEmailSeesVerificationUntilVerified() throws Exception {
        // A password account with an unverified email sees the verification view instead of the
        // normal one.
        FirebaseAuth.getInstance().signIn(new FirebaseUser(TestData.UID, "asha@college.example", "Asha", "password", false));
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        SignUpActivity activity = controller.get();
        TestData.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_up_activity_authorize_mail_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sign_up_normal_view).getVisibility());
        // Coming back from the mail app sends no second mail
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.verify_mail_button).getVisibility());

        // After signing in again as verified, the test polls for up to 8 seconds (80 waits of 100
        // ms), idling each time, until the screen switches to the normal view.
        FirebaseAuth.getInstance().signIn(new FirebaseUser(TestData.UID, "asha@college.example", "Asha", "password", true));
        for (int i = 0; i < 80 && activity.findViewById(R.id.sign_up_normal_view).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            TestData.idle();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_up_normal_view).getVisibility());
    }

    @Test
    public void signOutStartsSignInAgain() throws Exception {
        FirebaseAuth.getInstance().signIn(new FirebaseUser(TestData.UID, "asha@college.example", "Asha", "password", false));
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        TestData.idle();
        // Signing out passes result 3 to MainActivity and finishes this screen.
        shadowOf(activity).clickMenuItem(R.id.menu_sign_out_2);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, main.getIntExtra("sign-up-result", 0));
        assertTrue(activity.isFinishing());
        // The verification polling ends with the screen and frees the task queue
        CountDownLatch queueFree = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queueFree::countDown);
        assertTrue(queueFree.await(8, TimeUnit.SECONDS));

        // A pending code is saved, then MainActivity is built with the returned intent. It starts
        // the FirebaseUI sign-in flow and clears that code.
        TestData.prefs().edit().putString("sign-up-code", "CODE1234").commit();
        TestData.installPlayServices();
        MainActivity signIn = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("com.firebase.ui.auth.SIGN_IN", shadowOf(signIn).getNextStartedActivityForResult().intent.getAction());
        assertNull(TestData.prefs().getString("sign-up-code", null));
    }
}
