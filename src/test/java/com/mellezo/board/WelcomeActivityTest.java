/*
 * Drives WelcomeActivity's slides under Robolectric for a registered student whose preferences
 * list two other channels and one course. The first test walks all four slides, answers the
 * channel picker and checks where the choice is stored, both locally and in the database. The
 * second checks that a channelsUpdated broadcast sent while the activity is paused shows the
 * subscribe button once it resumes.
 */
package com.mellezo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void seed() throws Exception {
        TestData.reset();
        TestData.register("S");
        TestData.prefs().edit().putString("otherChannels", TestData.encoded("Music Club", "Lost and Found"))
                .putString("courseChannels", TestData.encoded("Maths 101")).commit();
    }

    @Test
    public void slidesSubscribeAndConfirmNotifications() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Button next = activity.findViewById(R.id.btn_next);
        // One dot per slide, so the pager has four slides, indexes 0 to 3.
        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.layoutDots)).getChildCount());

        // Two clicks reach slide 2. There the subscribe button is shown while otherChannels is
        // stored, as the second test shows by removing it.
        next.performClick();
        next.performClick();
        Button subscribe = activity.findViewById(R.id.welcome_sub_button);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        subscribe.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The 3 entries are Music Club, Lost and Found and Maths 101, since other and course
        // channels are offered together.
        assertEquals(3, picker.getStringArrayListExtra("allChannelsList").size());
        List<String> chosen = Arrays.asList("Music Club", "Maths 101");
        // Robolectric hands this result to onActivityResult as if the picker had returned it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("selectedChannelList", new ArrayList<>(chosen)));
        // The choice is split back by origin: Music Club goes to the other-channel preference and
        // Maths 101 to the course preference. The database list keeps both in the order chosen.
        assertEquals(TestData.encoded("Music Club"), TestData.prefs().getString("other_channels_subscribed", null));
        assertEquals(TestData.encoded("Maths 101"), TestData.prefs().getString("courses_enrolled", null));
        assertEquals(chosen, TestData.readList("users/" + TestData.UID + "/subscriptions"));
        assertTrue(TestData.readValue("users/" + TestData.UID + "/lastEdited") instanceof Long);

        next.performClick();
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("We will notify you about any new notices in channels you've subscribed.",
                ((TextView) activity.findViewById(R.id.welcome_notifications)).getText().toString());
        assertEquals("s", TestData.prefs().getString("notification", null));
        // On the last slide the next button reads Start and skip is gone. A further click finishes
        // the activity.
        assertEquals("Start", next.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_skip).getVisibility());
        next.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelSyncEndingWhileAwayShowsSubscribeOnReturn() {
        // Without otherChannels stored, slide 2 keeps the subscribe button hidden.
        TestData.prefs().edit().remove("otherChannels").commit();
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        Button next = controller.get().findViewById(R.id.btn_next);
        next.performClick();
        next.performClick();
        Button subscribe = controller.get().findViewById(R.id.welcome_sub_button);
        assertEquals(View.GONE, subscribe.getVisibility());

        // The broadcast is sent while paused and delivered by idle. The button must be visible
        // after resume, so an update that arrives while the screen is away is not lost.
        controller.pause();
        TestData.prefs().edit().putString("otherChannels", TestData.encoded("Music Club", "Lost and Found")).commit();
        NetworkSync.sendLocalBroadcast(controller.get(), "channelsUpdated");
        TestData.idle();
        controller.resume();
        assertEquals(View.VISIBLE, subscribe.getVisibility());
    }
}
