/*
 * Exercises MainActivity as the app's entry router, taking it from the Play services check through
 * sign-in to the screen it picks. The result depends on the saved registration status, on a user
 * profile under users/<uid>, and on the link or push extras in the start intent. Each case starts
 * the activity with start(), answers the sign-in request with receiveResult when one is needed,
 * and then reads the shared preferences and the started activities in the order they were
 * launched. TestData.reset() runs before every case, so no preferences or server data carry over
 * from one case to the next.
 */
package com.mellezo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestData.reset();
    }

    /**
     * The start intent is aimed at MainActivity explicitly, so callers can pass a bare or
     * ACTION_VIEW intent. After setup, the main looper is idled for 600 ms, so tasks posted with
     * delays up to that long run before the caller inspects the activity.
     */
    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent.setClass(TestData.context(), MainActivity.class)).setup().get();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return activity;
    }

    /** Starts as a new user on a device with Play services and returns the sign-in request. */
    static Intent askedForSignIn(MainActivity activity) {
        // This fails with a NullPointerException, not an assertion, when no activity was started
        // for a result, for example when Play services are missing.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.getAction());
        return signIn;
    }

    /**
     * Returns the short class name, such as ".WelcomeActivity", of the next activity started. It
     * returns null when none is left, so repeated calls walk the launches in order.
     */
    static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void newUserIsAskedToSignIn() {
        TestData.installPlayServices();
        askedForSignIn(start(new Intent()));
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShowsInstead() {
        MainActivity activity = start(new Intent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Kindly update Google Play Services to use Notice Board", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void signedInUserWithProfileIsStoredAndLandsOnTheFeed() {
        TestData.installPlayServices();
        Map<String, Object> profile = new HashMap<>();
        profile.put("email", "asha@college.example");
        profile.put("rollNo", "ROLL1234");
        profile.put("collegeCode", "ABC");
        profile.put("userType", "S");
        profile.put("uid", TestData.UID);
        TestData.root().child("users").child(TestData.UID).setValue(profile);
        MainActivity activity = start(new Intent());
        Intent signIn = askedForSignIn(activity);

        // Signing in with the fake FirebaseAuth before delivering RESULT_OK is needed, because the
        // result handler reads the current user rather than the result intent.
        FirebaseAuth.getInstance().signIn(new FirebaseUser(TestData.UID, "asha@college.example", "Asha", "google.com", true));
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        TestData.idle();

        assertEquals("ABC", TestData.prefs().getString("C-CODE", null));
        assertEquals("ROLL1234", TestData.prefs().getString("ROLL", null));
        assertEquals("Asha", TestData.prefs().getString("NAME", null));
        assertEquals(3, TestData.prefs().getInt("REGISTRATION-STATUS-NEW", 0));
        assertEquals(".WelcomeActivity", nextScreen(activity));
        assertEquals(".NoticesListActivity", nextScreen(activity));
        assertTrue(activity.isFinishing());
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("ABC_default"));
    }

    @Test
    public void signedInUserWithoutProfileGoesToSignUpKeepingTheCodeOfASignUpLink() {
        TestData.installPlayServices();
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.campusboard.example/?signup=CODE1234")));
        Intent signIn = askedForSignIn(activity);
        FirebaseAuth.getInstance().signIn(new FirebaseUser(TestData.UID, "new@college.example", "Ravi", "google.com", true));
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        TestData.idle();
        assertEquals(".SignUpActivity", nextScreen(activity));
        assertEquals(2, TestData.prefs().getInt("REGISTRATION-STATUS-NEW", 0));
        assertEquals("CODE1234", TestData.prefs().getString("sign-up-code", null));
    }

    @Test
    public void cancelledSignInAndErrorCodesBehaveAsTheCodeSays() {
        TestData.installPlayServices();
        MainActivity cancelled = start(new Intent());
        shadowOf(cancelled).receiveResult(askedForSignIn(cancelled), Activity.RESULT_CANCELED, null);
        assertEquals("You must first sign in to use Notice Board", ShadowToast.getTextOfLatestToast());
        assertTrue(cancelled.isFinishing());

        MainActivity offline = start(new Intent());
        shadowOf(offline).receiveResult(askedForSignIn(offline), Activity.RESULT_CANCELED, new Intent().putExtra("error_code", 1));
        assertTrue(offline.isFinishing());

        MainActivity outdated = start(new Intent());
        shadowOf(outdated).receiveResult(askedForSignIn(outdated), Activity.RESULT_CANCELED, new Intent().putExtra("error_code", 2));
        assertFalse(outdated.isFinishing());
        assertEquals(1, TestData.prefs().getInt("REGISTRATION-STATUS-NEW", 0));
    }

    @Test
    public void registeredUserLandsOnTheFeedAndLinksOpenWhatTheyName() {
        TestData.register("S");
        MainActivity feed = start(new Intent());
        Intent next = shadowOf(feed).getNextStartedActivity();
        assertEquals("ExpressLane", next.getStringExtra("richCategory"));
        assertTrue(feed.isFinishing());

        MainActivity link = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.campusboard.example/?notice=pushAbc000000000")));
        next = shadowOf(link).getNextStartedActivity();
        assertEquals(".OpenNoticeActivity", next.getComponent().getShortClassName());
        assertEquals("pushAbc000000000", next.getStringExtra("pushId"));

        MainActivity push = start(new Intent().putExtra("push_id", "pushDef000000000"));
        assertEquals("pushDef000000000", shadowOf(push).getNextStartedActivity().getStringExtra("pushId"));
    }
}
