package com.mellezo.board;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrowseChannelsActivityTest {

    static View row(BrowseChannelsActivity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.browse_channels_rv)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsChannelsWithUnreadCountsAndOpensOne() throws Exception {
        TestData.reset();
        TestData.register("S");
        TestData.prefs().edit().putString("allChannels", TestData.encoded("Maths 101", "Music Club")).commit();
        ActivityController<BrowseChannelsActivity> controller = Robolectric.buildActivity(BrowseChannelsActivity.class).setup();
        BrowseChannelsActivity activity = controller.get();
        assertEquals("Maths 101", ((TextView) row(activity, 0).findViewById(R.id.richItemName)).getText().toString());
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.unreads_background).getVisibility());

        TestData.store("pushClub00000000", TestData.notice("Jam", "202612160900", "Music Club"));
        NetworkSync.sendLocalBroadcast(activity, "unreadCountUpdated");
        TestData.idle();
        assertEquals(" 1 new ", ((TextView) row(activity, 1).findViewById(R.id.unread_count)).getText().toString());

        row(activity, 1).performClick();
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals("Music Club", channel.getStringExtra("channel"));
        controller.pause();
        NoticesListActivityTest.open(channel);
        controller.resume();
        TestData.idle();
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.unreads_background).getVisibility());
    }
}
