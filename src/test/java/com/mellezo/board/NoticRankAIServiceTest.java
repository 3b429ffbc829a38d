/*
 * Checks the ranks that NoticRankAIService writes to the rank column of noticesTable. Notices are
 * stored with chosen sending ages, channels, reads, impressions and star flags, and the service is
 * run through onHandleIntent with either "actionCreateRanks" or "actionCreateRanksSingle". The
 * subscription preferences set in seed() decide which channels count as a course, another
 * subscribed channel or unsubscribed, and the expected ranks follow the worked examples in the
 * existing comments.
 */
package com.mellezo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NoticRankAIServiceTest {

    @Before
    public void seed() throws Exception {
        TestData.reset();
        TestData.register("S");
        // More than five subscriptions, so only subscribed channels count as subscribed.
        TestData.prefs().edit()
                .putString("courseChannels", TestData.encoded("Maths 101", "Physics 101", "Chem 101"))
                .putString("courses_enrolled", TestData.encoded("Maths 101", "Physics 101", "Chem 101"))
                .putString("other_channels_subscribed", TestData.encoded("Lost and Found", "Quiz Club", "Sports")).commit();
    }

    /**
     * Gives a sending time a given number of hours ago, formatted with
     * NoticeDatabaseUtils.formatDateTime as the notices table stores it.
     */
    static String hoursAgo(int hours) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR_OF_DAY, -hours);
        return NoticeDatabaseUtils.formatDateTime(time);
    }

    /**
     * The notice is stored first and then its counters are overwritten, so the ranker sees exactly
     * these reads, impressions and star values.
     */
    static void store(String pushId, String title, int hoursAgo, String channel, int reads, int impressions, int starred) {
        TestData.store(pushId, TestData.notice(title, hoursAgo(hoursAgo), channel));
        TestData.db().execSQL("UPDATE noticesTable SET reads = ?, impressions = ?, starred = ? WHERE pushId = ?",
                new Object[]{reads, impressions, starred, pushId});
    }

    static int rank(String pushId) {
        Cursor row = TestData.db().rawQuery("SELECT rank FROM noticesTable WHERE pushId = ?", new String[]{pushId});
        row.moveToFirst();
        return row.getInt(0);
    }

    static void run(Intent intent) {
        // onHandleIntent is called directly, so ranking runs at once on the test thread instead of
        // on the IntentService worker.
        Robolectric.buildIntentService(NoticRankAIService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void ranksFollowTheWorkedExamples() {
        // Event in 2 days (8), sent 30 hours ago (16), "All Students" for a student (12): 16 + 12 = 28,
        // and an unread notice seen at most twice adds 5.
        TestData.store("pushEvent0000000", TestData.notice("Exam", hoursAgo(30), "All Students"));
        // Forty-nine hours ahead falls in the "event in 2 days" band, and datePriority 0 marks the
        // notice as having a start time.
        Calendar event = Calendar.getInstance();
        event.add(Calendar.HOUR_OF_DAY, 49);
        TestData.db().execSQL("UPDATE noticesTable SET datePriority = 0, startDateTime = ? WHERE pushId = ?",
                new Object[]{NoticeDatabaseUtils.formatDateTime(event), "pushEvent0000000"});
        // Sent 5 hours ago: 18 + 8 = 26, grown 30% without an event to 33; a course channel adds 15,
        // and 4 reads add 8.
        store("pushCourse000000", "Lab moved", 5, "Maths 101", 4, 0, 0);
        // Unread with 14 impressions subtracts 8: 16 (day 1) + 4 (30%) + 8 (other channel) - 8 = 20, starred + 10.
        store("pushSeen00000000", "Seen often", 30, "Quiz Club", 0, 14, 1);
        store("pushUnsub0000000", "Not subscribed", 30, "Music Club", 0, 0, 0);
        store("pushLost00000000", "Found a pen", 30, "Lost and Found", 0, 3, 0);
        store("pushGone00000000", "This notice was deleted", 5, "Maths 101", 0, 0, 0);

        run(new Intent("actionCreateRanks"));
        // The course notice comes to 33 + 15 + 8 = 56, and the often-seen notice to 20 + 10 = 30
        // with its star. An unsubscribed channel gets 0. A "Lost and Found" notice and a notice
        // titled as deleted both get -1, which keeps them out of the feed.
        assertEquals(33, rank("pushEvent0000000"));
        assertEquals(56, rank("pushCourse000000"));
        assertEquals(30, rank("pushSeen00000000"));
        assertEquals(0, rank("pushUnsub0000000"));
        assertEquals(-1, rank("pushLost00000000"));
        assertEquals(-1, rank("pushGone00000000"));
        // The full run also stamps lastDayRankCreation with the current time.
        assertTrue(System.currentTimeMillis() - TestData.prefs().getLong("lastDayRankCreation", 0) < 60000);
    }

    @Test
    public void singleRankRanksThatNoticeAndTheRest() {
        store("pushCourse000000", "Lab moved", 5, "Maths 101", 4, 0, 0);
        run(new Intent("actionCreateRanksSingle").putExtra("extraPush", "pushCourse000000"));
        assertEquals(56, rank("pushCourse000000"));
    }
}
