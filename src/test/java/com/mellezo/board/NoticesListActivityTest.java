/*
 * Opens NoticesListActivity on the seeded notices and checks what its RecyclerView shows for the
 * ExpressLane feed, a category, a channel and a sender. It also checks the actions the list
 * starts. Four notices are seeded with ranks 30, 30, 0 and -1, which shows that the feed lists
 * only positive ranks while channel and sender lists ignore rank. Row 0 of the list is the
 * quick-actions row, so the notice rows begin at child 1. Reloads are driven by local broadcasts
 * that NetworkSync.sendLocalBroadcast sends.
 */
package com.mellezo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoticesListActivityTest {

    @Before
    public void seed() throws Exception {
        TestData.reset();
        TestData.register("S");
        TestData.prefs().edit().putString("courseChannels", TestData.encoded("Maths 101")).commit();
        TestData.store("pushOld000000000", TestData.notice("Old maths", "202612010900", "Maths 101"));
        TestData.store("pushNew000000000", TestData.notice("New maths", "202612150900", "Maths 101"));
        TestData.store("pushClub00000000", TestData.notice("Club meet", "202612140900", "Music Club"));
        TestData.store("pushGone00000000", TestData.notice("This notice was deleted", "202612160800", "Music Club"));
        setRank("pushOld000000000", 30);
        setRank("pushNew000000000", 30);
        setRank("pushClub00000000", 0);
        setRank("pushGone00000000", -1);
    }

    /**
     * The rank is written straight to the table, which lets a case set up an order without running
     * the ranker.
     */
    static void setRank(String pushId, int rank) {
        TestData.db().execSQL("UPDATE noticesTable SET rank = ? WHERE pushId = ?", new Object[]{rank, pushId});
    }

    static NoticesListActivity open(Intent intent) {
        return Robolectric.buildActivity(NoticesListActivity.class, intent.setClass(TestData.context(), NoticesListActivity.class)).setup().get();
    }

    static List<String> shownTitles(NoticesListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.notices_list_rv);
        ArrayList<String> titles = new ArrayList<>();
        // The loop starts at child 1 to skip the quick-actions row, and it only sees rows that are
        // laid out as children.
        for (int i = 1; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.notice_preview_title)).getText().toString());
        return titles;
    }

    @Test
    public void feedShowsRankedNoticesHighestRankThenNewestFirst() {
        setRank("pushOld000000000", 40);
        NoticesListActivity activity = open(new Intent().putExtra("richCategory", "ExpressLane"));
        assertEquals("ExpressLane", activity.getTitle().toString());
        assertEquals(Arrays.asList("Old maths", "New maths"), shownTitles(activity));

        setRank("pushOld000000000", 30);
        NetworkSync.sendLocalBroadcast(activity, "ranksGenerated");
        TestData.idle();
        assertEquals(Arrays.asList("New maths", "Old maths"), shownTitles(activity));
    }

    @Test
    public void resyncedNoticesKeepTheirRankAndNewOnesAreRankedBeforeTheFeedShowsThem() {
        TestData.prefs().edit().putString("courses_enrolled", TestData.encoded("Maths 101", "C1", "C2", "C3", "C4", "C5")).commit();
        TestData.store("pushClub00000000", TestData.notice("Club meet", "202612140900", "Music Club"));
        NoticesListActivity activity = open(new Intent().putExtra("richCategory", "ExpressLane"));
        assertEquals(Arrays.asList("New maths", "Old maths"), shownTitles(activity));
        while (shadowOf(activity).getNextStartedService() != null) ;

        TestData.store("pushChess0000000", TestData.notice("Chess meet", "202612160900", "Chess Club"));
        NetworkSync.sendLocalBroadcast(activity, "noticesUpdated");
        TestData.idle();
        Intent ranking = shadowOf(activity).getNextStartedService();
        assertEquals("actionCreateRanks", ranking.getAction());
        Robolectric.buildIntentService(NoticRankAIService.class, ranking).create().get().onHandleIntent(ranking);
        TestData.idle();
        assertEquals(Arrays.asList("New maths", "Old maths"), shownTitles(activity));
    }

    @Test
    public void courseChannelAndSenderListsFilterNewestFirst() {
        assertEquals(Arrays.asList("New maths", "Old maths"),
                shownTitles(open(new Intent().putExtra("richCategory", "Course Updates"))));

        // Opening a channel list resets that channel's unread counter, stored under "unread" plus
        // the channel name, to 0. It also lists the deleted notice, because channel lists are not
        // filtered by rank.
        TestData.prefs().edit().putInt("unreadMusic Club", 2).commit();
        NoticesListActivity channel = open(new Intent().putExtra("channel", "Music Club"));
        assertEquals("Music Club", channel.getTitle().toString());
        assertEquals(Arrays.asList("This notice was deleted", "Club meet"), shownTitles(channel));
        assertEquals(0, TestData.prefs().getInt("unreadMusic Club", -1));

        NoticesListActivity sender = open(new Intent().putExtra("senderId", "sender0001").putExtra("senderName", "Prof. Rao"));
        assertEquals("Prof. Rao", sender.getTitle().toString());
        // All four seeded notices are expected, so the sender list filters by sender id alone and
        // not by rank.
        assertEquals(4, shownTitles(sender).size());
    }

    @Test
    public void tapOpensNoticeAndStarAndImpressionsAreStored() {
        NoticesListActivity activity = open(new Intent().putExtra("richCategory", "ExpressLane"));
        RecyclerView list = activity.findViewById(R.id.notices_list_rv);
        // Child 1 is the top notice, "New maths". Its extras carry the title, the body, and the
        // first eight characters of the sending time as sendingDate.
        list.getChildAt(1).findViewById(R.id.preview_main_layout).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenNoticeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("pushNew000000000", opened.getStringExtra("pushId"));
        assertEquals("New maths", opened.getStringExtra("title"));
        assertEquals("Body of New maths", opened.getStringExtra("body"));
        assertEquals("20261215", opened.getStringExtra("sendingDate"));

        // The star click stores starred = 1, and impressions reads 1, because showing the row
        // counted one impression.
        list.getChildAt(1).findViewById(R.id.star_button_preview).performClick();
        Cursor row = TestData.db().rawQuery("SELECT starred, impressions FROM noticesTable WHERE pushId = ?", new String[]{"pushNew000000000"});
        row.moveToFirst();
        assertEquals(1, row.getInt(0));
        assertEquals(1, row.getInt(1));
    }

    @Test
    public void openingSyncsAndRanksAndQuickActionsAndMenuOpenTheirScreens() {
        NoticesListActivity activity = open(new Intent().putExtra("richCategory", "ExpressLane"));
        List<String> services = new ArrayList<>();
        // The sync request is read from the "action" extra, because NetworkSync takes its action
        // there, while the ranking service uses the intent action.
        for (Intent service; (service = shadowOf(activity).getNextStartedService()) != null; )
            services.add(service.getAction() != null ? service.getAction() : service.getStringExtra("action"));
        assertTrue(services.containsAll(Arrays.asList("syncNotices", "actionCreateRanks")));

        View quickActions = ((RecyclerView) activity.findViewById(R.id.notices_list_rv)).getChildAt(0);
        List<String> opened = new ArrayList<>();
        // "Categories" routes through MainActivity rather than a category screen of its own.
        for (String label : new String[]{"New notice", "Channels", "Categories"}) {
            ArrayList<View> found = new ArrayList<>();
            quickActions.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
            opened.add(shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        }
        for (int item : new int[]{R.id.menu_settings, R.id.menu_feedback, R.id.menu_about}) {
            shadowOf(activity).clickMenuItem(item);
            opened.add(shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        }
        assertEquals(Arrays.asList(".CreateNoticeActivity", ".BrowseChannelsActivity", ".MainActivity",
                ".SettingsActivity", ".ViewContentActivity", ".AboutActivity"), opened);

        // The search view is fetched after idling, because the action bar menu is inflated after
        // setup.
        TestData.idle();
        Toolbar actionBar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        SearchView search = (SearchView) actionBar.getMenu().findItem(R.id.menu_search).getActionView();
        assertTrue(search != null);
    }
}
