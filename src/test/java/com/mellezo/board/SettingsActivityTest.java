/*
 * Robolectric tests for SettingsActivity and the PreferenceFragment it holds in
 * R.id.settings_fragment. open resets TestData, registers a user, builds a new activity and looks
 * up the fragment before each test, so each test starts with the service started by setup still
 * queued. Prefs are then changed through TestData.prefs, and the test checks that summaries,
 * enabled state and the .nomedia file follow without reopening.
 */
package com.mellezo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    SettingsActivity activity;
    PreferenceFragment fragment;

    /**
     * Runs before every test, so activity and fragment always refer to a new screen built on reset
     * data.
     */
    @Before
    public void open() throws Exception {
        TestData.reset();
        TestData.register("S");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    @Test
    public void openingForcesAChannelSyncAndSummariesFollowTheNotificationValue() {
        // The first started service is the forced channel sync.
        Intent sync = shadowOf(activity).getNextStartedService();
        assertEquals("actionSyncChannelData", sync.getStringExtra("action"));
        assertTrue(sync.hasExtra("forceSync"));
        assertEquals("All notices", fragment.findPreference("notification").getSummary());

        // Summaries are read straight after each commit, so they update when the pref changes. The
        // value "n" also disables ringing_allowed.
        TestData.prefs().edit().putString("notification", "s").commit();
        assertEquals("Subscribed channels", fragment.findPreference("notification").getSummary());
        TestData.prefs().edit().putString("notification", "n").commit();
        assertEquals("None. Tap to change", fragment.findPreference("notification").getSummary());
        assertFalse(fragment.findPreference("ringing_allowed").isEnabled());

        // The courses preference opens PickChannelsActivity with "courses" as its data, which is
        // that screen's settings mode.
        Intent courses = fragment.findPreference("courses").getIntent();
        assertEquals(PickChannelsActivity.class.getName(), courses.getComponent().getClassName());
        assertEquals("courses", courses.getDataString());
    }

    @Test
    public void hideImagesMakesOrRemovesTheNoMediaFileAfterAskingForStorage() {
        File noMedia = new File(Environment.getExternalStorageDirectory(), "Notice Board/.nomedia");
        // The parent folder is made first so the activity only has to create the file.
        noMedia.getParentFile().mkdirs();
        // Turning the option on before storage is granted creates nothing.
        TestData.prefs().edit().putBoolean("hide_images", true).commit();
        assertFalse(noMedia.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A granted result for request code 98 creates the .nomedia file.
        activity.onRequestPermissionsResult(98, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(noMedia.exists());

        // With the permission now held, switching off deletes the file and switching on creates it
        // again straight away.
        TestData.prefs().edit().putBoolean("hide_images", false).commit();
        assertFalse(noMedia.exists());
        TestData.prefs().edit().putBoolean("hide_images", true).commit();
        assertTrue(noMedia.exists());
        // A denied result turns hide_images back to false.
        activity.onRequestPermissionsResult(98, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(TestData.prefs().getBoolean("hide_images", true));
    }
}
