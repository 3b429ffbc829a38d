/*
 * Robolectric tests for PickChannelsActivity in its two modes. In caller mode the intent carries
 * "allChannelsList" and the choice returns as "selectedChannelList". In settings mode the intent
 * data is "courses", and the choice is saved to the "courses_enrolled" pref and the user's remote
 * subscriptions. tap clicks an item found by adapter position, which only works because setup has
 * laid the list out. Each test opens a new activity after seed resets TestData.
 */
package com.mellezo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PickChannelsActivityTest {
    /**
     * Order matters: position 1 is "Everyone", the channel the exclusive test taps, while
     * positions 0 and 2 are ordinary channels.
     */
    static final ArrayList<String> ALL = new ArrayList<>(Arrays.asList("Maths 101", "Everyone", "Music Club"));

    @Before
    public void seed() throws Exception {
        TestData.reset();
        TestData.register("S");
    }

    static PickChannelsActivity open(Intent intent) {
        return Robolectric.buildActivity(PickChannelsActivity.class, intent).setup().get();
    }

    /**
     * Clicks the item at the given position; a position that has no bound view holder would fail
     * here.
     */
    static void tap(PickChannelsActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.channels_list_RV);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void callerModeHandsTheChoiceBack() {
        PickChannelsActivity activity = open(new Intent().putStringArrayListExtra("allChannelsList", ALL));
        // Selects positions 0 and 2, leaving "Everyone" out.
        tap(activity, 0);
        tap(activity, 2);
        // A selected card scrolled onto an unselected channel loses the selected look
        RecyclerView list = activity.findViewById(R.id.channels_list_RV);
        // Rebinds the selected holder at position 0 to the unselected channel at position 1 to
        // check that the card turns white again. It is bound back to 0 before Done, so the list is
        // as it was.
        RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(0);
        list.getAdapter().bindViewHolder(card, 1);
        assertEquals(activity.getResources().getColor(R.color.colorPureWhite),
                ((CardView) card.itemView.findViewById(R.id.channel_name_in_rv_holder)).getCardBackgroundColor().getDefaultColor());
        list.getAdapter().bindViewHolder(card, 0);
        shadowOf(activity).clickMenuItem(R.id.pick_channels_done);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result keeps the order the channels were tapped in.
        assertEquals(Arrays.asList("Maths 101", "Music Club"), shadowOf(activity).getResultIntent().getStringArrayListExtra("selectedChannelList"));
    }

    @Test
    public void settingsModeEditsTheListAndSyncsIt() {
        // Two course channels are offered and one is already enrolled. Tapping position 0 adds
        // "Maths 101", and back saves the list with the new channel after the existing one.
        TestData.prefs().edit().putString("courseChannels", TestData.encoded("Maths 101", "Physics 101"))
                .putString("courses_enrolled", TestData.encoded("Physics 101")).commit();
        PickChannelsActivity activity = open(new Intent().setData(Uri.parse("courses")));
        tap(activity, 0);
        activity.onBackPressed();
        assertEquals(TestData.encoded("Physics 101", "Maths 101"), TestData.prefs().getString("courses_enrolled", null));
        assertEquals(Arrays.asList("Physics 101", "Maths 101"), TestData.readList("users/" + TestData.UID + "/subscriptions"));
        // The remote user record also gets a lastEdited value stored as a Long.
        assertTrue(TestData.readValue("users/" + TestData.UID + "/lastEdited") instanceof Long);
    }

    @Test
    public void exclusiveChannelsStandAlone() {
        PickChannelsActivity activity = open(new Intent().putStringArrayListExtra("allChannelsList", ALL));
        // Picking "Everyone" after another channel shows a dialog and leaves the selection at the
        // first channel alone.
        tap(activity, 0);
        tap(activity, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("Maths 101"), activity.selectedChannels);

        // With quickSelect, the single tap on "Everyone" returns it at once and finishes the
        // activity.
        PickChannelsActivity quick = open(new Intent().putStringArrayListExtra("allChannelsList", ALL).putExtra("quickSelect", true));
        tap(quick, 1);
        assertTrue(quick.isFinishing());
        assertEquals(Arrays.asList("Everyone"), shadowOf(quick).getResultIntent().getStringArrayListExtra("selectedChannelList"));
    }

    @Test
    public void createButtonOpensCreateOffersACallOrSaysWhomToContact() {
        PickChannelsActivity student = open(new Intent().putStringArrayListExtra("allChannelsList", ALL));
        student.findViewById(R.id.create_button).performClick();
        assertEquals("Contact your college administrator to create a channel", ShadowToast.getTextOfLatestToast());

        TestData.prefs().edit().putString("adminPhone", "+911234567890").putString("adminName", "Registrar").commit();
        student.findViewById(R.id.create_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        TestData.prefs().edit().putString("USER-TYPE", "F").commit();
        student.findViewById(R.id.create_button).performClick();
        assertEquals(CreateChannelActivity.class.getName(), shadowOf(student).getNextStartedActivity().getComponent().getClassName());
    }
}
