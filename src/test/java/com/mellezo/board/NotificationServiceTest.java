/*
 * Feeds data messages into NotificationService and checks the notes table, the posted
 * notifications and the services and activities they start. A notice message carries Gson-encoded
 * NoticeData under "noticeData" with its push id. The stored n_id links a notice row to the
 * notification id it was shown under, or holds -1 when nothing is shown. Notification ids start at
 * 1001 and rise with each notice received. The "notification" preference and the
 * "clubs_subscribed" set from seed() decide whether a notice is shown, and
 * NotificationHelperService handles the notification buttons.
 */
package com.mellezo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /**
     * Built once per case in seed(), after the preferences are set, so each case starts with a
     * fresh service and notification shadow.
     */
    NotificationService service;
    ShadowNotificationManager notifications;

    @Before
    public void seed() throws Exception {
        TestData.reset();
        TestData.register("S");
        TestData.prefs().edit().putString("clubs_subscribed", TestData.encoded("Music Club")).commit();
        service = Robolectric.buildService(NotificationService.class).create().get();
        notifications = shadowOf((NotificationManager) TestData.context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Builds the same data map that a push would carry. Its notification part is null, so only the
     * data path is exercised.
     */
    void receive(String pushId, NoticeData notice) {
        Map<String, String> data = new HashMap<>();
        data.put("noticeData", new Gson().toJson(notice));
        data.put("push_id", pushId);
        service.onMessageReceived(new RemoteMessage(data, null));
    }

    /** The notifications on screen, leaving out the group summary. */
    long notices() {
        return notifications.getAllNotifications().stream().filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0).count();
    }

    /**
     * The column name is spliced into the SQL, because placeholders cannot bind column names; only
     * the push id is bound.
     */
    static int column(String pushId, String column) {
        Cursor row = TestData.db().rawQuery("SELECT " + column + " FROM noticesTable WHERE pushId = ?", new String[]{pushId});
        row.moveToFirst();
        return row.getInt(0);
    }

    @Test
    public void noticeIsStoredRankedAndNotifiedAsThePolicySays() {
        // A notice from a subscribed club is shown under id 1001, with the channel as title and
        // the notice title as text, on the "Notices" notification channel. It also starts
        // single-notice ranking.
        receive("pushAll000000000", TestData.notice("Fest", "202612160900", "Music Club"));
        assertEquals(1001, column("pushAll000000000", "n_id"));
        Notification shown = notifications.getNotification(1001);
        assertEquals("Music Club", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fest", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Notices", shown.getChannelId());
        Intent ranking = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("actionCreateRanksSingle", ranking.getAction());

        // Under "s", an unsubscribed Quiz Club notice is not shown, and its n_id stays -1. The
        // "Everyone" notice is shown as 1003, which means id 1002 was used up by the silent
        // notice. Under "n", nothing new is posted, so the count stays at 2.
        TestData.prefs().edit().putString("notification", "s").commit();
        receive("pushQuiz00000000", TestData.notice("Quiz", "202612160900", "Quiz Club"));
        assertNull(notifications.getNotification(1002));
        assertEquals(-1, column("pushQuiz00000000", "n_id"));
        receive("pushEvery0000000", TestData.notice("Holiday", "202612160900", "Everyone"));
        assertTrue(notifications.getNotification(1003) != null);

        TestData.prefs().edit().putString("notification", "n").commit();
        receive("pushNone00000000", TestData.notice("Silent", "202612160900", "Everyone"));
        assertEquals(2L, notices());
    }

    @Test
    public void deletedNoticeOnlyReplacesAShownNotification() {
        receive("pushAll000000000", TestData.notice("Fest", "202612160900", "Music Club"));
        // A deletion notice for a shown push id replaces the text of notification 1001 in place.
        // One for a push id that was never shown posts nothing.
        receive("pushAll000000000", TestData.notice("This notice was deleted", "202612160900", "Music Club"));
        assertEquals(1L, notices());
        assertEquals("This notice was deleted", notifications.getNotification(1001).extras.getString(Notification.EXTRA_TEXT));

        receive("pushNew000000000", TestData.notice("This notice was deleted", "202612160900", "Music Club"));
        assertEquals(1L, notices());
    }

    @Test
    public void ringingNoticeInASubscribedChannelOpensTheAlarmScreenAfterAResentNotice() {
        // Receiving the same push id twice still leaves one notification. A notice with ring = 1
        // starts HighPriorityActivity with its title instead of posting, so its n_id stays -1.
        receive("pushAll000000000", TestData.notice("Fest", "202612160900", "Music Club"));
        receive("pushAll000000000", TestData.notice("Fest", "202612160900", "Music Club"));
        NoticeData ringing = TestData.notice("Fire drill", "202612160900", "Music Club");
        ringing.ring = 1;
        receive("pushRing00000000", ringing);
        Intent alarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HighPriorityActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals("Fire drill", alarm.getStringExtra("title"));
        assertEquals(1L, notices());
        assertEquals(-1, column("pushRing00000000", "n_id"));
    }

    @Test
    public void channelMessageOffersToSubscribe() {
        Map<String, String> data = new HashMap<>();
        // A "channel" message holds the channel as JSON. It posts a prompt with two actions and
        // creates the "Notices" notification channel if needed.
        data.put("channel", "{\"channelName\":\"Drama Club\",\"richCategory\":\"Clubs and Cells\"}");
        service.onMessageReceived(new RemoteMessage(data, null));
        Notification prompt = notifications.getNotification(1001);
        assertEquals("New channel: Drama Club", prompt.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Notices", prompt.getChannelId());
        assertTrue(TestData.context().getSystemService(NotificationManager.class).getNotificationChannel("Notices") != null);
        assertEquals(2, prompt.actions.length);

        // The first action subscribes: the channel is appended to clubs_subscribed and to the
        // server's subscriptions list in that order, and the prompt is removed.
        Intent subscribe = shadowOf(prompt.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildIntentService(NotificationHelperService.class, subscribe).create().get().onHandleIntent(subscribe);
        assertEquals(TestData.encoded("Music Club", "Drama Club"), TestData.prefs().getString("clubs_subscribed", null));
        assertEquals(java.util.Arrays.asList("Music Club", "Drama Club"), TestData.readList("users/" + TestData.UID + "/subscriptions"));
        assertEquals(0L, notices());
    }

    @Test
    public void markAsReadAndDismissUpdateTheNotice() {
        receive("pushAll000000000", TestData.notice("Fest", "202612160900", "Music Club"));
        // Mark-as-read sets n_id to -1, adds one read locally, writes a read flag under
        // ABC/reads/<pushId>/<uid> and removes the notification. Swiping one away through its
        // delete intent also sets n_id to -1.
        Intent markRead = shadowOf(notifications.getNotification(1001).actions[0].actionIntent).getSavedIntent();
        Robolectric.buildIntentService(NotificationHelperService.class, markRead).create().get().onHandleIntent(markRead);
        assertEquals(-1, column("pushAll000000000", "n_id"));
        assertEquals(1, column("pushAll000000000", "reads"));
        assertEquals(Boolean.TRUE, TestData.readValue("ABC/reads/pushAll000000000/" + TestData.UID));
        assertEquals(0L, notices());

        receive("pushTwo000000000", TestData.notice("Gig", "202612160900", "Music Club"));
        Intent dismiss = shadowOf(notifications.getNotification(1002).deleteIntent).getSavedIntent();
        Robolectric.buildIntentService(NotificationHelperService.class, dismiss).create().get().onHandleIntent(dismiss);
        assertEquals(-1, column("pushTwo000000000", "n_id"));
    }
}
