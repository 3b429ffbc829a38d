/*
 * Receives Firebase Cloud Messaging data messages and turns them into stored notices and system
 * notifications. onMessageReceived either posts a channel subscription prompt, or parses a notice,
 * looks it up by push id in noticesTable, stores it when complete and decides through preference,
 * user-type and channel checks whether to notify. It then hands off to showNotice and
 * downloadImages. These share the fields noticeCursor, hasFullContents and foundInDb, which
 * onMessageReceived sets before the other two read them. Notification ids come from a wrapping
 * counter in shared preferences, and a notice's stored id decides whether it is shown again.
 */
package com.mellezo.board;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

public class NotificationService extends FirebaseMessagingService {

    /**
     * Default shared preferences and the writable notices database, both opened in onCreate, which
     * the platform runs before the service receives messages.
     */
    SharedPreferences preferences;
    SQLiteDatabase database;
    boolean initialized;
    /**
     * Cursor over the row of the current push id: opened in onMessageReceived, reopened after an
     * insert so it sees the stored row, read by showNotice and downloadImages, and closed in the
     * finally block.
     */
    Cursor noticeCursor;

    /**
     * Set for each message in onMessageReceived and read afterwards by showNotice to choose the
     * big text style.
     */
    boolean hasFullContents = true;


    /**
     * Read by showNotice to block ringing: true when the current message's push id was already
     * stored.
     */
    boolean foundInDb=false;
    /**
     * Kept below 1000 so the group summary never shares an id with a notice from
     * generateNotificationId.
     */
    static final int GROUP_SUMMARY_ID = 999;
    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        database = NoticeDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
        initialized = true;
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only data messages are handled; a message with an empty data map is ignored.
        if (remoteMessage.getData().size() > 0) {

            try {
                boolean notify = false;
                Log.e("Message", remoteMessage.getData().toString());

                // A "channel" entry announces a new channel rather than a notice: it is parsed
                // with Gson and offered as a subscription prompt, and nothing is stored.
                if (remoteMessage.getData().containsKey("channel")) {
                    Log.e("Notification", "Channel");
                    Channel channel = new Gson().fromJson(remoteMessage.getData().get("channel"), Channel.class);
                    showSubscribePrompt(channel.channelName, channel.richCategory);
                    return;
                }

                // The notice arrives as JSON under "noticeData", and "push_id" is the key of its
                // noticesTable row.
                NoticeData noticeData = new Gson().fromJson(remoteMessage.getData().get("noticeData"), NoticeData.class);
                int foundNotificationID = -1;
                String pushId = remoteMessage.getData().get("push_id");
                Log.e("Push ID ", "Received via notification" + pushId);
                boolean foundInDatabase = false;
                // The field keeps its value between messages, so it is reset before the lookup.
                foundInDb = false;
                String[] whereArgs = {pushId};
                Log.e("Creating Cursor", pushId);
                noticeCursor = database.query(
                        "noticesTable",
                        null,
                        "pushId == ?",
                        whereArgs,
                        null,
                        null,
                        null
                );

                // A stored row with n_id of -1, written when a notice was suppressed or rang,
                // leaves foundNotificationID at -1, and showNotice then returns without posting
                // anything.
                if (noticeCursor.moveToFirst()) {
                    Log.e("Notice", "found in DB");
                    foundInDatabase = true;
                    foundInDb=true;

                    // A stored id above 999 means a notification for this notice is already shown
                    if (noticeCursor.getInt(noticeCursor.getColumnIndex("n_id")) > 999) {
                        notify = true;
                        foundNotificationID = noticeCursor.getInt(noticeCursor.getColumnIndex("n_id"));
                        Log.e("Found", "DB with notification ID" + foundNotificationID);
                    }
                }

                if (!foundInDatabase) {
                    // Runs before insertNotice so a new row is stored with its notification id.
                    foundNotificationID = generateNotificationId();
                }

                // Only complete notices are written to the table; the query is rerun after the
                // insert because the first cursor was taken before the row was written, and the
                // ranking service is started for this push id.
                if (noticeData.fullContents == 1) {
                    hasFullContents = true;
                    NoticeDatabaseUtils.insertNotice(database, noticeData, pushId, false, preferences, foundNotificationID);
                    noticeCursor.close();
                    noticeCursor = database.query(
                            "noticesTable",
                            null,
                            "pushId == ?",
                            whereArgs,
                            null,
                            null,
                            null
                    );

                    noticeCursor.moveToFirst();
                    //Process new ranks for this notice

                    Intent intent = new Intent(this, NoticRankAIService.class);
                    intent.setAction("actionCreateRanksSingle");
                    intent.putExtra("extraPush", pushId);
                    startService(intent);

                } else {
                    hasFullContents = false;
                }
                // The policy is a string of mode letters defaulting to "a"; an "n" anywhere in it
                // overrides all the channel checks further down.
                String notificationPolicy = preferences.getString(getResources().getString(R.string.preferences_notification), "a");

                //Selective Filtering
                ArrayList<String> selectiveChannels = new ArrayList<>();
                // With "a" every notice notifies; with "s" only a notice on a subscribed channel
                // does, through the loop below; any other policy starts from no notification.
                // Example: policy "s", subscriptions [Sports], notice channels {Sports, Music}
                // gives notify true.
                if (notificationPolicy.contains("a")) {//accept all notices

                    selectiveChannels = NoticeDatabaseUtils.decodeChannels(preferences.getString("allChannels", ""));
                    notify = true;


                } else if (notificationPolicy.contains("s")) {//accept only selective

                    selectiveChannels = NoticeDatabaseUtils.loadSubscriptions(getApplicationContext(), getResources());
                } else {
                    notify = false;
                }


                // This loop and the broadcast checks after it can only switch notify on, never
                // off.
                for (String channel : selectiveChannels) {

                    if (noticeData.channels.keySet().contains(channel)) {
                        notify = true;
                        break;
                    }
                }
                // Broadcast channels reach users without a subscription: "All Students" for user
                // types containing S, "All Faculty" for F, and "Everyone" for all.
                if (preferences.getString("USER-TYPE", "").contains("S")) {

                    if (noticeData.channels.keySet().contains("All Students")) {
                        notify = true;
                    }
                }

                if (preferences.getString("USER-TYPE", "").contains("F")) {

                    if (noticeData.channels.keySet().contains("All Faculty")) {
                        notify = true;
                    }
                }

                if (noticeData.channels.keySet().contains("Everyone")) {
                    notify = true;
                }


                // The checks from here on override everything above: policy "n", a message that
                // also carries a notification payload, and deleted notices.
                if (notificationPolicy.contains("n")) { //dont show

                    notify = false;

                }

                if (remoteMessage.getNotification() != null) {
                    Log.e("Notification", "Web wale jane, unhone bheja h");
                    notify = false;
                }

                // A title containing "deleted" only updates a notification that is already on
                // screen, which means a stored row whose id above 999 was reused; otherwise
                // nothing is shown.
                if (noticeData.title.contains("deleted")) {
                    Log.e("Containes ", "Deleted");
                    if (foundInDatabase && foundNotificationID != -1) {
                        Log.e("Notification ", "Already showing");
                        notify = true;
                    } else {
                        notify = false;
                    }
                }

                Log.e("Notify ", "" + notify + " ID bbjhbkjbj ygkjvjhbjhb kjhbxcvkjbv kjvhdfkjdbvkjdfvbdfkjvhbdvkjhbdvdfhjvbdfkvfdvd" + foundNotificationID);

                if (notify) {
                    if (noticeData.title.contains("deleted")) {
                        // Deleted notices go out with purgeNotice set and return before the image
                        // download.
                        showNotice(pushId, noticeData, foundNotificationID, true);
                        return;
                    }
                    showNotice(pushId, noticeData, foundNotificationID, false);

                    //download images here
                    if (preferences.getBoolean(getResources().getString(R.string.preferences_media_auto_download), true) && hasFullContents) {
                        // Only for complete notices, since downloadImages reads the urls and date
                        // from the row the cursor points at.
                        downloadImages(noticeCursor, database, pushId);
                    }
                } else if (hasFullContents) {
                    // A complete notice that is not shown gets n_id -1, so a later copy of the
                    // same push id is not shown either.
                    NoticeDatabaseUtils.updateIntColumn(database, noticeCursor, pushId, "n_id", -1);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block also runs on the early returns above.
                if (noticeCursor != null)
                    noticeCursor.close();
            }

        }

    }

    /**
     * Posts a notification with Subscribe and Ignore actions for a new channel. A fresh id is the
     * notification id and the request code of both PendingIntents, and is passed as "pushId" to
     * the helper service; the two intents stay distinct because their actions differ.
     */
    void showSubscribePrompt(String channel, String richCat) {
        int nId = generateNotificationId();

        PendingIntent subsAction = PendingIntent.getService(this, nId, new Intent(this, NotificationHelperService.class).setAction("actionSubs").putExtra("channelName", channel).putExtra("pushId", nId).putExtra("richCat", richCat), 0);
        PendingIntent subsIgnore = PendingIntent.getService(this, nId, new Intent(this, NotificationHelperService.class).setAction("actionSubsIgnore").putExtra("pushId", nId), 0);

        String title = "New channel: " + channel;
        createNoticesChannel();
        NotificationCompat.Builder promptBuilder = new NotificationCompat.Builder(this, "Notices")
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setContentTitle(title)
                .setContentText("Would you like to subscribe to " + channel + "?")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .addAction(R.drawable.ic_subscriibe_24, "Subscribe", subsAction)
                .addAction(R.drawable.ic_ignore_24dp, "Ignore", subsIgnore)
                .setColor(getResources().getColor(R.color.colorPrimary));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.notify(nId, promptBuilder.build());

    }

    /**
     * Posts or updates the notification for a notice under nId, or does nothing when nId is -1. A
     * ringing notice on a subscribed channel, not stored before this message and with ringing
     * allowed, opens HighPriorityActivity instead: its row's n_id becomes -1 and no notification
     * is posted. Uses noticeCursor as left open by onMessageReceived.
     */
    void showNotice(String pushId, NoticeData noticeData, int nId, boolean purgeNotice) {
        if (nId == -1) {
            return;
        }

        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("push_id", pushId);
        Log.e("Push ID ", pushId);
        createNoticesChannel();

        if (noticeData.ring == 1) {
            Intent highPriorityIntent = new Intent();
            highPriorityIntent.setClass(this, HighPriorityActivity.class);
            highPriorityIntent.putExtra("title", noticeData.title);
            highPriorityIntent.putExtra("pushId", pushId);
            highPriorityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ArrayList<String> selectiveChannels = NoticeDatabaseUtils.loadSubscriptions(getApplicationContext(), getResources());

            boolean foundLabel = false;
            for (String channel : selectiveChannels) {

                if (noticeData.channels.keySet().contains(channel)) {
                    foundLabel = true;
                    break;
                }
            }

            Log.e("High Priority", "" + foundLabel + "" + foundInDb + preferences.getBoolean(getResources().getString(R.string.preferences_ringing_allowed), true));
            // foundInDb keeps a push id that was already stored from ringing a second time.
            if (foundLabel && !foundInDb && preferences.getBoolean(getResources().getString(R.string.preferences_ringing_allowed), true)) {
                Log.e("HP", "Let's make noise");
                nId = -1;
                NoticeDatabaseUtils.updateIntColumn(database, noticeCursor, pushId, "n_id", -1);
                startActivity(highPriorityIntent);

            }
        }

        if (nId == -1) {
            return;
        }
        // nId as request code keeps each notice's PendingIntents apart; with flags 0, an equal
        // intent and code would return the existing PendingIntent with its old extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, nId, mainIntent, 0);


        //Notification manager actions go here

        Intent dismissIntent = new Intent(this, NotificationHelperService.class);
        // Dismiss and mark-read both target the helper service with the same request code and stay
        // distinct through their actions.
        dismissIntent.putExtra("pushId", pushId);
        dismissIntent.setAction("actionNDismiss");
        PendingIntent dismissPI = PendingIntent.getService(this, nId, dismissIntent, 0);

        Intent markReadIntent = new Intent(this, NotificationHelperService.class);
        markReadIntent.putExtra("pushId", pushId);
        markReadIntent.setAction("actionNMarkRead");
        PendingIntent markReadPI = PendingIntent.getService(this, nId, markReadIntent, 0);


        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "Notices")
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_notification_logo)
                        .setContentTitle(noticeData.title)
                        .setContentText(noticeData.body)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setContentIntent(pendingIntent)
                        .setDeleteIntent(dismissPI)
                        .setColor(getResources().getColor(R.color.colorPrimary));

        // Deleted notices replace the existing notification at minimum priority.
        if (purgeNotice) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        }

        if (hasFullContents) {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(noticeData.body));
        }
        if (noticeData.fullContents == 1) {
            notificationBuilder.addAction(R.drawable.mark_read, "Mark as read", markReadPI);
        }
        // With exactly one channel, the channel name becomes the title and the notice title the
        // text. Example: channels {Sports} and title Match give title Sports and text Match.
        if (noticeData.channels.size() == 1) {
            notificationBuilder.setContentTitle((CharSequence) noticeData.channels.keySet().toArray()[0]).setContentText(noticeData.title);
        }
        // The summary is posted again with every notice; posting under the same GROUP_SUMMARY_ID
        // replaces it, so one summary exists at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Put the notice into the default notification group
            Log.e("Groups", "Running for group");
            String GROUP_ID = "default-group";
            // Notices are grouped under "default-group" on N and later. GROUP_ALERT_ALL lets
            // every notification in the group alert.
            notificationBuilder.setGroup(GROUP_ID).setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL);
            NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(this, "Notices")
                    .setContentTitle("Insti Notices")
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ic_notification_logo)
                    .setGroup(GROUP_ID)
                    .setAutoCancel(true)
                    .setGroupSummary(true);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            // The summary has an id of its own, below the 1000-30000 range of the notices.
            notificationManager.notify(GROUP_SUMMARY_ID, summaryBuilder.build());

        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.notify(nId /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.e("Messeges Deleted", "Sync yourself");
    }

    /**
     * Both builders use the "Notices" channel id, which must exist on Android O and later; it is
     * created before every post, and creating a channel whose id already exists adds no second
     * channel.
     */
    private void createNoticesChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("Notices", "Notices", importance);
            channel.setDescription("All notifications for new notices will be shown in this channel.");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * The counter under n_id_generator starts at 1000 when absent, so the first call returns 1001;
     * a value of 30001 wraps to 1000. Ids therefore stay in 1000..30000, above the 999 threshold
     * in onMessageReceived and above the summary id. commit writes the new value before the id is
     * returned.
     */
    int generateNotificationId() {
        int notificationId = preferences.getInt("n_id_generator", 1000);
        notificationId = notificationId + 1;
        if (notificationId > 30000) {
            notificationId = 1000;
        }
        Log.e("Id Genrated", "" + notificationId);

        preferences.edit().putInt("n_id_generator", notificationId).commit();
        return notificationId;
    }

    /**
     * Queues a DownloadManager request for each url in the row, saved under Notice
     * Board/Images/<sendingDate>/ and named from characters 6 to 15 of the push id plus "_image"
     * and a 1-based index, so the second url ends in _image2.jpg. Existing files are skipped and
     * the row's imageLocalLocations becomes "D" after the loop. Without storage permission, or
     * when the folder cannot be made, it returns early and leaves the marker unset.
     */
    void downloadImages(Cursor cursor, SQLiteDatabase database, String pushId) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        ArrayList<String> urls = NoticeDatabaseUtils.decodeChannels(cursor.getString(cursor.getColumnIndex("urls")));

        if (!preferences.getBoolean(getResources().getString(R.string.preferences_media_auto_download), true)) {
            return;
        } else {
            for (int i = 0; i < urls.size(); i++) {

                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Notice Board/Images/" + cursor.getString(cursor.getColumnIndex("sendingDate")));
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        Toast.makeText(this, "Insti notices: Failed to create directory", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(urls.get(i));
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Notice Board/Images/" + cursor.getString(cursor.getColumnIndex("sendingDate")) + "/" + cursor.getString(cursor.getColumnIndex("pushId")).substring(6, 16) + "_image" + (i + 1) + ".jpg");
                if (!file.exists()) {
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setTitle("Insti Notices")
                            .setDescription("Fetching new notices")
                            .setDestinationInExternalPublicDir("/Notice Board/Images/" + cursor.getString(cursor.getColumnIndex("sendingDate")) + "/", cursor.getString(cursor.getColumnIndex("pushId")).substring(6, 16) + "_image" + (i + 1) + ".jpg");
                    downloadManager.enqueue(request);
                }
            }
        }
        NoticeDatabaseUtils.updateStringColumn(database, cursor, pushId, "imageLocalLocations", "D");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
