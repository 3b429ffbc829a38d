/*
 * Robolectric tests for OpenNoticeActivity. Each test stores a notice under PUSH_ID through
 * TestData, launches the activity with that id as its "pushId" extra, and then checks the views,
 * the intents it started and the stored noticesTable row. dated builds the notice most tests
 * share, open runs the activity through setup and drains the main looper, and column reads one
 * integer back from the stored row. State lives in TestData and seed resets it before every test.
 * Several tests reopen the same id to see what the first visit saved.
 */
package com.mellezo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OpenNoticeActivityTest {
    /**
     * Every test stores and reads its notice under this one key, so column and the raw SQL in the
     * tests always address the same row.
     */
    static final String PUSH_ID = "pushOpen00000000";

    /**
     * Runs before each test so that notices, prefs and remote data written by an earlier test are
     * gone, and a user of type "S" is registered.
     */
    @Before
    public void seed() throws Exception {
        TestData.reset();
        TestData.register("S");
    }

    /**
     * Builds the shared notice: a fixed title, date key and two channels, the given body (null
     * means no body), venue "Main Hall", datePriority 0 and a start three days after now. The
     * start stays in the future whatever day the suite runs.
     */
    static NoticeData dated(String body) {
        NoticeData notice = TestData.notice("Hackathon", "202612150900", "Coding Club", "Maths 101");
        notice.body = body;
        notice.venue = "Main Hall";
        notice.datePriority = 0;
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 3);
        // Formatted by NoticeDatabaseUtils so the stored string is in the same form the app writes
        // for its own notices.
        notice.startDateTime = NoticeDatabaseUtils.formatDateTime(start);
        return notice;
    }

    /**
     * setup drives the activity through create, start and resume, and idling the main looper for
     * 10 ms lets work posted during startup run before the caller asserts.
     */
    static OpenNoticeActivity open(String pushId) {
        Intent intent = new Intent(TestData.context(), OpenNoticeActivity.class).putExtra("pushId", pushId);
        OpenNoticeActivity activity = Robolectric.buildActivity(OpenNoticeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        return activity;
    }

    static String text(OpenNoticeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the first column of the PUSH_ID row as an int. Callers only use it after
     * TestData.store has written that row.
     */
    static int column(String column) {
        Cursor row = TestData.db().rawQuery("SELECT " + column + " FROM noticesTable WHERE pushId = ?", new String[]{PUSH_ID});
        row.moveToFirst();
        return row.getInt(0);
    }

    @Test
    public void showsTheNoticeAndOpensItsChannelsAndSender() {
        // The notice has a body, so the preview text and the read-more control are present.
        TestData.store(PUSH_ID, dated("Bring your laptops."));
        OpenNoticeActivity activity = open(PUSH_ID);
        assertEquals("Hackathon", text(activity, R.id.open_title));
        assertEquals("Bring your laptops.", text(activity, R.id.open_body_preview));
        // The shown date follows the notice's date key "202612150900", while the label reads
        // "Starts" for this datePriority.
        assertEquals("December 15, 2026", text(activity, R.id.open_dated));
        assertEquals("Starts", text(activity, R.id.open_date_type));
        assertEquals("Main Hall", text(activity, R.id.open_event_venue_tv));
        assertEquals("Prof. Rao", text(activity, R.id.open_sender_name));
        // After opening, the row's n_id column holds -1.
        assertEquals(-1, column("n_id"));

        // Read-more shows the full-body view and back hides it again as INVISIBLE, not GONE, and
        // leaves the activity open.
        activity.findViewById(R.id.open_readMoreBody).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.full_body_view).getVisibility());
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.full_body_view).getVisibility());

        // The star toggles: the first click writes 1 to the starred column and the second writes 0
        // back.
        activity.findViewById(R.id.open_important).performClick();
        assertEquals(1, column("starred"));
        activity.findViewById(R.id.open_important).performClick();
        assertEquals(0, column("starred"));

        RecyclerView channels = activity.findViewById(R.id.open_channels_rv);
        // A RecyclerView has no child views until it is measured and laid out, so it is given a
        // 1000 by 200 layout before the first channel is clicked.
        channels.measure(0, 0);
        channels.layout(0, 0, 1000, 200);
        channels.getChildAt(0).performClick();
        Intent channel = shadowOf(activity).getNextStartedActivity();
        // Either channel is accepted because the test does not pin the order the adapter shows
        // them in.
        assertTrue(Arrays.asList("Coding Club", "Maths 101").contains(channel.getStringExtra("channel")));
        // Tapping the sender's name starts an activity that carries the sender's id as "senderId".
        activity.findViewById(R.id.open_sender_name).performClick();
        assertEquals("sender0001", shadowOf(activity).getNextStartedActivity().getStringExtra("senderId"));
    }

    @Test
    public void senderSeesHowManyPeopleRead() {
        // Setting USER-ID to the notice's sender makes the viewer the sender, which is the case
        // the read count is shown for.
        TestData.prefs().edit().putString("USER-ID", "sender0001").commit();
        for (String reader : new String[]{"r1", "r2", "r3"})
            TestData.root().child("ABC/reads").child(PUSH_ID).child(reader).setValue(true);
        // No body is given here, so the preview view is checked to be GONE below.
        TestData.store(PUSH_ID, dated(null));
        OpenNoticeActivity activity = open(PUSH_ID);
        // Lets the remote read listener deliver its result before the count is checked.
        TestData.idle();
        assertEquals("8", text(activity, R.id.open_people_read));
        assertEquals(View.GONE, activity.findViewById(R.id.open_body_preview).getVisibility());
    }

    @Test
    public void calendarPanelAddsTheEventWithACutDescription() {
        // The body grows five characters at a time and stops at exactly 200 characters ("word " 40
        // times). The expected description is its first 104 characters followed by " ...".
        StringBuilder body = new StringBuilder();
        while (body.length() < 200)
            body.append("word ");
        TestData.store(PUSH_ID, dated(body.toString()));
        // Registers an activity that takes ACTION_INSERT on content URIs, so the calendar insert
        // intent has a handler to resolve to.
        ComponentName calendarApp = new ComponentName("org.example.calendar", "org.example.calendar.EditEvent");
        shadowOf(TestData.context().getPackageManager()).addActivityIfNotPresent(calendarApp);
        IntentFilter insert = new IntentFilter(Intent.ACTION_INSERT);
        insert.addCategory(Intent.CATEGORY_DEFAULT);
        insert.addDataScheme("content");
        shadowOf(TestData.context().getPackageManager()).addIntentFilterForActivity(calendarApp, insert);
        OpenNoticeActivity activity = open(PUSH_ID);

        // openCalender shows the add panel and addToCalender starts the insert intent; null stands
        // for the clicked view, which neither call needs here.
        activity.openCalender(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_calender_add).getVisibility());
        activity.addToCalender(null);
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Hackathon", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Main Hall", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(body.substring(0, 104) + " ...", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        // The event lasts two hours (7,200,000 ms), with a tolerance of 1000 ms.
        assertEquals(2 * 3600 * 1000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0), 1000);
        // Back closes the calendar panel first, leaving it INVISIBLE.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.open_calender_add).getVisibility());
    }

    static void installApp(String action, String scheme) {
        ComponentName app = new ComponentName("org.example." + scheme, "org.example." + scheme + ".Main");
        shadowOf(TestData.context().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null)
            filter.addDataScheme(scheme);
        shadowOf(TestData.context().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * Taps the venue row, confirms the dialog with its positive button, idles so the chosen intent
     * is started, and returns that intent's URI.
     */
    static android.net.Uri mapsOpenedFromVenue(OpenNoticeActivity activity) {
        activity.findViewById(R.id.open_venue_linear_layout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        return shadowOf(activity).getNextStartedActivity().getData();
    }

    @Test
    public void alarmIsOfferedWithinItsBoundsAndVenueOpensMapsOrTheWebSearch() {
        // The start is moved to two hours from now, a start that the activity still offers an
        // alarm for.
        NoticeData soon = dated(null);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, 2);
        soon.startDateTime = NoticeDatabaseUtils.formatDateTime(start);
        TestData.store(PUSH_ID, soon);
        // An alarm handler and an https viewer are installed before opening, and there is no geo
        // handler yet.
        installApp(AlarmClock.ACTION_SET_ALARM, null);
        installApp(Intent.ACTION_VIEW, "https");
        OpenNoticeActivity activity = open(PUSH_ID);
        // Opening this notice marks the offer in alarmAsked as 1.
        assertEquals(1, column("alarmAsked"));

        activity.setAlarm(null);
        Intent alarm = shadowOf(activity).getNextStartedActivity();
        // The alarm is set 15 minutes before the start. The same Calendar is shifted, so hours
        // roll over correctly: a start at 10:05 expects 9 and 50.
        start.add(Calendar.MINUTE, -15);
        assertEquals(start.get(Calendar.HOUR_OF_DAY), alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(start.get(Calendar.MINUTE), alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));

        // With only an https handler, the venue opens a web map search with the venue as "query".
        android.net.Uri web = mapsOpenedFromVenue(activity);
        assertEquals("www.google.com", web.getHost());
        assertEquals("/maps/search/", web.getPath());
        assertEquals("Main Hall", web.getQueryParameter("query"));
        // Once a geo handler exists, the same tap yields a geo URI with the venue as "q".
        installApp(Intent.ACTION_VIEW, "geo");
        android.net.Uri maps = mapsOpenedFromVenue(activity);
        assertEquals("geo", maps.getScheme());
        assertEquals("Main Hall", maps.getQueryParameter("q"));

        // With alarmAsked already at 3, reopening leaves it at 3.
        TestData.db().execSQL("UPDATE noticesTable SET alarmAsked = 3 WHERE pushId = ?", new Object[]{PUSH_ID});
        open(PUSH_ID);
        assertEquals(3, column("alarmAsked"));
    }

    @Test
    public void shareBuildsAShortLinkAndCachesIt() {
        TestData.store(PUSH_ID, dated(null));
        OpenNoticeActivity activity = open(PUSH_ID);
        // Sharing needs the network round trip, so the test idles before it reads the chooser.
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        TestData.idle();
        // The started intent is a chooser that wraps the send intent in EXTRA_INTENT, and the text
        // is taken from the wrapped one.
        String shared = shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        Cursor row = TestData.db().rawQuery("SELECT sharingLink FROM noticesTable WHERE pushId = ?", new String[]{PUSH_ID});
        row.moveToFirst();
        String link = row.getString(0);
        // The short link is saved to the row's sharingLink column, and the shared text contains
        // it.
        assertTrue(link.startsWith("https://links.campusboard.example/"));
        assertTrue(shared.contains(link));

        // With no active network, a second share from a new activity still includes the saved
        // link, so that text is built from the cached column.
        shadowOf((ConnectivityManager) TestData.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        OpenNoticeActivity again = open(PUSH_ID);
        shadowOf(again).clickMenuItem(R.id.menu_share);
        assertTrue(shadowOf(again).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }

    @Test
    public void senderDeletesOrMovesTheNoticeToADraft() {
        // Only the sender gets the delete-or-draft menu item, so USER-ID is set to the sender
        // first.
        TestData.prefs().edit().putString("USER-ID", "sender0001").commit();
        TestData.store(PUSH_ID, dated("Bring your laptops."));
        OpenNoticeActivity activity = open(PUSH_ID);
        shadowOf(activity).clickMenuItem(R.id.menu_delete_draft);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();

        // The remote copy, keyed by the date part of the notice's date "20261215", has its title
        // replaced by the deleted marker.
        assertEquals("This notice was deleted", TestData.read("ABC/notices/20261215/" + PUSH_ID).get("title"));
        Cursor row = TestData.db().rawQuery("SELECT title, venue FROM noticesTable WHERE pushId = ?", new String[]{PUSH_ID});
        row.moveToFirst();
        assertEquals("This notice was deleted", row.getString(0));
        // The local row gets the same title and loses its venue. The draft prefs below still hold
        // the original title and venue.
        assertEquals(null, row.getString(1));
        assertEquals("Hackathon", TestData.prefs().getString("draftTitle", null));
        assertEquals("Main Hall", TestData.prefs().getString("draftVenue", null));
        // Afterwards CreateNoticeActivity is started and this screen finishes.
        assertEquals(CreateNoticeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noticeNotStoredYetWaitsForTheSync() {
        // No notice is stored, so the activity shows its progress bar and starts a sync.
        OpenNoticeActivity activity = open(PUSH_ID);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_progress_bar).getVisibility());
        Intent sync;
        // Skips any other services started during startup until the first "syncNotices" request.
        do {
            sync = shadowOf(activity).getNextStartedService();
        } while (!"syncNotices".equals(sync.getStringExtra("action")));
        // The first request carries forceSync.
        assertTrue(sync.hasExtra("forceSync"));

        // Each result that still finds no notice asks for one more sync, once.
        for (int i = 0; i < 2; i++) {
            NetworkSync.sendLocalBroadcast(activity, "noticesUpdated");
            TestData.idle();
        }
        // Drains the started services and counts the sync requests. Two broadcasts that still find
        // nothing give two more, one each, and the error text is shown.
        int syncs = 0;
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; )
            if ("syncNotices".equals(started.getStringExtra("action")))
                syncs++;
        assertEquals(2, syncs);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_error_text).getVisibility());

        // Once the notice is stored, one more broadcast loads it into the views and hides the
        // progress bar.
        TestData.store(PUSH_ID, dated(null));
        NetworkSync.sendLocalBroadcast(activity, "noticesUpdated");
        TestData.idle();
        assertEquals("Hackathon", text(activity, R.id.open_title));
        assertEquals(View.GONE, activity.findViewById(R.id.open_progress_bar).getVisibility());
    }

    @Test
    public void attachmentsDownloadAndShowOnceAllAreOnDisk() throws Exception {
        // With auto-download off, attachments wait for the download button.
        TestData.prefs().edit().putBoolean("media_auto_download", false).commit();
        NoticeData notice = dated(null);
        // Three URLs are stored, and the screen reports two attachments.
        notice.urls = new ArrayList<>(Arrays.asList("https://files.example/a.jpg", "https://files.example/b.jpg", "https://files.example/a.webp"));
        TestData.store(PUSH_ID, notice);
        // The device's part for an app that targets SDK 28: storage permission, and public folders
        // outside the standard ones, which the host otherwise refuses from SDK 29 on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The first standard folder is swapped for the notice's image folder so public downloads
        // there are accepted. It is restored at the end.
        String standardFolder = Environment.STANDARD_DIRECTORIES[0];
        Environment.STANDARD_DIRECTORIES[0] = "/Notice Board/Images/20261215/";
        OpenNoticeActivity activity = open(PUSH_ID);
        assertEquals("This notice contains 2 attachments.", text(activity, R.id.open_images_download_count));

        // One tap enqueues one download request per attachment: two in all.
        activity.findViewById(R.id.open_download_button).performClick();
        DownloadManager downloads = (DownloadManager) TestData.context().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(2, shadowOf(downloads).getRequestCount());
        // Reopening with auto-download on adds no request; the count stays at two.
        TestData.prefs().edit().putBoolean("media_auto_download", true).commit();
        open(PUSH_ID);
        assertEquals(2, shadowOf(downloads).getRequestCount());
        // Creating both image files in the date folder puts all attachments on disk, which is the
        // condition for showing them.
        File folder = new File(Environment.getExternalStorageDirectory(), "Notice Board/Images/20261215");
        for (int i = 1; i <= 2; i++)
            assertTrue(new File(folder, "en00000000_image" + i + ".jpg").createNewFile());
        // The receiver is registered twice; a device delivers to it once and drops the rest after it unregisters.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L);
        // Delivers the completion broadcast to the first registered receiver only, as a device
        // would.
        shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(complete).get(0).onReceive(activity, complete);
        TestData.idle();
        // Seeing both files present, the activity reports that all downloads finished and the
        // image list holds two items.
        assertEquals("All downloads finished", ShadowToast.getTextOfLatestToast());
        RecyclerView images = activity.findViewById(R.id.open_images_rv);
        assertEquals(2, images.getAdapter().getItemCount());

        // Clicking image 1 opens the viewer at position 1 with both image URIs, encoded as one
        // string that parseUris reads back.
        activity.onImageClicked(1);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, viewer.getIntExtra("pos", 0));
        assertEquals(2, NoticeDatabaseUtils.parseUris(viewer.getStringExtra("uris")).size());
        // Puts the original standard folder back so later tests see the default list.
        Environment.STANDARD_DIRECTORIES[0] = standardFolder;
    }
}
