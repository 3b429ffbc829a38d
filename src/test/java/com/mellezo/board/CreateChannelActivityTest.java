package com.mellezo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CreateChannelActivityTest {

    @Before
    public void seed() throws Exception {
        TestData.reset();
        TestData.register("F");
        TestData.prefs().edit().putString("courseChannels", TestData.encoded("Maths 101", "Physics 101"))
                .putString("postingChannels", TestData.encoded("Physics 101"))
                .putString("allChannels", TestData.encoded("Maths 101", "Physics 101")).commit();
    }

    @Test
    public void joiningACourseChannelWritesItsPostRight() {
        CreateChannelActivity activity = Robolectric.buildActivity(CreateChannelActivity.class).setup().get();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, picker.getListView().getAdapter().getCount());
        picker.getListView().performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();

        assertEquals(Boolean.TRUE, TestData.readValue("ABC/channels/Maths 101/postRights/" + TestData.UID));
        assertEquals(TestData.encoded("Physics 101", "Maths 101"), TestData.prefs().getString("postingChannels", null));
        Intent sync = shadowOf(activity).getNextStartedService();
        assertEquals("actionSyncChannelData", sync.getStringExtra("action"));
    }

    @Test
    public void newChannelIsWrittenWholeAndBadNamesAreRefused() {
        CreateChannelActivity activity = Robolectric.buildActivity(CreateChannelActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.channelNameEditText);
        String[][] refusals = {
                {"Maths 101", "A channel with same name already exists"},
                {"", "Kindly enter a channel name"},
                {"Club.Notes", "Characters .$#[] are not allowed as channel names"},
                {"x".repeat(61), "Channel name must not exceed 60 characters"}};
        for (String[] refusal : refusals) {
            name.setText(refusal[0]);
            activity.createChannel(null);
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
        }
        TestData.idle();
        assertNull(TestData.readValue("ABC/channels"));

        name.setText("Robotics");
        activity.createChannel(null);
        TestData.idle();
        Map<?, ?> channel = TestData.read("ABC/channels/Robotics");
        assertEquals("Robotics", channel.get("channelName"));
        assertEquals("Course Updates", channel.get("richCategory"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) channel.get("postRights")).get(TestData.UID));
        assertEquals(TestData.encoded("Physics 101", "Robotics"), TestData.prefs().getString("postingChannels", null));
    }
}
