/*
 * Runs the NetworkSync service with each of its actions, "syncNotices", "actionSyncChannelData"
 * and "actionGetCurrentNetwork". It seeds server data under the college node ABC and checks the
 * local notices table, the preferences and the local broadcasts the service sends. Every
 * "networkSync result" broadcast is gathered into results in the order it arrived, and the cases
 * clear that list between runs. The cases show how unforced runs are rate-limited by the last sync
 * time, how a later sync walks forward day by day from lastSyncDate, and that a signed-out device
 * does nothing.
 */
package com.mellezo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetworkSyncTest {
    /**
     * Filled by the receiver registered in seed(); it holds the "result" extra of each broadcast,
     * in the order the broadcasts arrived.
     */
    final List<String> results = new ArrayList<>();

    @Before
    public void seed() throws Exception {
        TestData.reset();
        TestData.register("S");
        LocalBroadcastManager.getInstance(TestData.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getStringExtra("result"));
            }
        }, new IntentFilter("networkSync result"));
    }

    /**
     * Formats a day that is a given number of days before today with NoticeDatabaseUtils.getDate.
     * The same function names the server's per-day notice nodes and the lastSyncDate preference,
     * so the keys match.
     */
    static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        return NoticeDatabaseUtils.getDate(day);
    }

    /**
     * Server notices are stored under ABC/notices/<day>/<pushId>, and each gets a 09:00 sending
     * time on that day.
     */
    static void serverNotice(String date, String pushId, String title) {
        TestData.root().child("ABC/notices").child(date).child(pushId).setValue(TestData.notice(title, date + "0900", "Maths 101"));
    }

    /**
     * Any "forceSync" extra marks the run as forced, whatever its value. The action goes in the
     * "action" extra, not in the intent action.
     */
    static void start(String action, boolean force) {
        Intent intent = new Intent().putExtra("action", action);
        if (force)
            intent.putExtra("forceSync", "");
        Robolectric.buildService(NetworkSync.class, intent).create().startCommand(0, 1);
        TestData.idle();
    }

    static long storedNotices() {
        return DatabaseUtils.queryNumEntries(TestData.db(), "noticesTable");
    }

    @Test
    public void firstSyncDownloadsEveryNoticeThenTheWindowRefusesUnforcedSyncs() {
        serverNotice(daysAgo(10), "pushOne000000000", "Old");
        serverNotice(daysAgo(0), "pushTwo000000000", "New");
        start("syncNotices", false);
        assertEquals(2, storedNotices());
        assertEquals(Arrays.asList("unreadCountUpdated", "noticesUpdated", "firstSyncCompleted"), results);
        assertEquals(daysAgo(0), TestData.prefs().getString("lastSyncDate", null));

        results.clear();
        // The second unforced run is still allowed, and it leaves lastSyncDateTime within a minute
        // of now.
        start("syncNotices", false);
        assertTrue(results.contains("noticesUpdated"));
        long synced = TestData.prefs().getLong("lastSyncDateTime", 0);
        assertTrue(Math.abs(System.currentTimeMillis() - synced) < 60000);

        results.clear();
        // A third unforced run, seconds after the second, is refused with a single "sync denied"
        // result.
        start("syncNotices", false);
        assertEquals(Arrays.asList("sync denied"), results);

        results.clear();
        // When lastSyncDateTime is moved four hours back, the run falls outside the refusal
        // window. A forced run goes through whatever the last sync time is.
        TestData.prefs().edit().putLong("lastSyncDateTime", System.currentTimeMillis() - 4 * 3600 * 1000L).commit();
        start("syncNotices", false);
        assertTrue(results.contains("noticesUpdated"));

        results.clear();
        start("syncNotices", true);
        assertTrue(results.contains("noticesUpdated"));
    }

    @Test
    public void laterSyncsWalkDayByDayFromTheLastSyncedDate() {
        TestData.store("pushHad000000000", TestData.notice("Had", daysAgo(5) + "0900", "Maths 101"));
        TestData.prefs().edit().putString("lastSyncDate", daysAgo(3)).commit();
        serverNotice(daysAgo(4), "pushSkip00000000", "Before the last sync");
        NoticeData walked = TestData.notice("Walked", daysAgo(2) + "0900", "Maths 101");
        walked.senderUid = null;
        TestData.root().child("ABC/notices").child(daysAgo(2)).child("pushWalk00000000").setValue(walked);
        start("syncNotices", false);
        assertEquals(2, storedNotices());
        assertEquals(1, DatabaseUtils.queryNumEntries(TestData.db(), "noticesTable", "pushId = ?", new String[]{"pushWalk00000000"}));
        assertEquals(daysAgo(0), TestData.prefs().getString("lastSyncDate", null));
        assertEquals("noticesUpdated", results.get(results.size() - 1));
    }

    @Test
    public void channelDataIsStoredAndADeletedUserClearsIt() {
        TestData.root().child("ABC/phone").setValue("+911234567890");
        TestData.root().child("ABC/name").setValue("Registrar");
        TestData.root().child("ABC/users").child(TestData.UID).child("readOnly").setValue(true);
        UserDetails user = new UserDetails("asha@college.example", null, "Asha K", TestData.UID, "ROLL1234", "ABC", "S");
        TestData.root().child("users").child(TestData.UID).setValue(user);
        TestData.root().child("users").child(TestData.UID).child("subscriptions").setValue(Arrays.asList("Music Club"));
        TestData.root().child("users").child(TestData.UID).child("lastEdited").setValue(20000L);
        channel("Maths 101", "Course Updates", "F");
        channel("Music Club", "Clubs and Cells", TestData.UID);
        channel("Lost and Found", "Everything else", "S");

        start("actionSyncChannelData", false);
        assertEquals("+911234567890", TestData.prefs().getString("adminPhone", null));
        assertEquals("Registrar", TestData.prefs().getString("adminName", null));
        assertTrue(TestData.prefs().getBoolean("USER_READ_ONLY", false));
        assertEquals("Asha K", TestData.prefs().getString("NAME", null));
        assertEquals(TestData.encoded("Lost and Found", "Maths 101", "Music Club"), TestData.prefs().getString("allChannels", null));
        assertEquals(TestData.encoded("Lost and Found", "Music Club"), TestData.prefs().getString("postingChannels", null));
        assertEquals(TestData.encoded("Maths 101"), TestData.prefs().getString("courseChannels", null));
        assertEquals(TestData.encoded("Music Club"), TestData.prefs().getString("clubsCellsChannels", null));
        assertEquals(TestData.encoded("Lost and Found"), TestData.prefs().getString("otherChannels", null));
        assertEquals(TestData.encoded("Music Club"), TestData.prefs().getString("clubs_subscribed", null));
        assertTrue(results.contains("channelsUpdated"));

        // Once a local notice exists, an unforced channel sync right after a successful one is
        // refused.
        TestData.store("pushHad000000000", TestData.notice("Had", daysAgo(1) + "0900", "Maths 101"));
        results.clear();
        start("actionSyncChannelData", false);
        assertEquals(Arrays.asList("sync denied"), results);

        // Removing users/<uid> on the server and forcing a sync makes the service clear the stored
        // registration, so C-CODE is gone.
        TestData.root().child("users").child(TestData.UID).setValue(null);
        start("actionSyncChannelData", true);
        assertFalse(TestData.prefs().contains("C-CODE"));
    }

    static void channel(String name, String category, String postRight) {
        Map<String, Object> channel = new HashMap<>();
        channel.put("richCategory", category);
        // The map is copied into a HashMap, because Map.of returns an unmodifiable map.
        channel.put("postRights", new HashMap<>(Map.of(postRight, true)));
        TestData.root().child("ABC/channels").child(name).setValue(channel);
    }

    @Test
    public void loggedOutDeviceDoesNothing() throws Exception {
        serverNotice(daysAgo(0), "pushTwo000000000", "New");
        // With no signed-in user, even a forced sync stores nothing and sends no broadcast.
        FirebaseAuth.getInstance().signIn(null);
        start("syncNotices", true);
        assertEquals(0, storedNotices());
        assertTrue(results.isEmpty());
    }

    @Test
    public void noNetworkIsStoredAsNoConnectivity() throws Exception {
        // With no active network, a stored connectivity flag of true must be turned to false.
        ConnectivityManager connectivity = (ConnectivityManager) TestData.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestData.prefs().edit().putBoolean("networkConnectivity", true).commit();
        NetworkSync service = Robolectric.buildService(NetworkSync.class, new Intent().putExtra("action", "actionGetCurrentNetwork"))
                .create().startCommand(0, 1).get();
        // The network check finishes off the main thread, so this polls up to 50 times at 100 ms
        // intervals, idling each time, for about five seconds at most. pendingJobs returning to 0
        // shows that the service's count of running jobs was balanced.
        for (int i = 0; i < 50 && !results.contains("networkStateDetermined"); i++) {
            Thread.sleep(100);
            TestData.idle();
        }
        assertTrue(results.contains("networkStateDetermined"));
        assertFalse(TestData.prefs().getBoolean("networkConnectivity", true));
        assertEquals(0, service.pendingJobs);
    }
}
