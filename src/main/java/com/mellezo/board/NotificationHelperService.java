/*
 * Handles actions fired from notification buttons. Subscribe actions append a channel to one of
 * three preference lists chosen by "richCat", sync subscriptions, and cancel the notification
 * whose int id arrives in the "pushId" extra. Other actions look up the notice whose string
 * "pushId" matches. Dismiss clears the stored notification id (n_id set to −1). Mark-read also
 * cancels that notification, adds one to the local read count and records the read in Firebase.
 * The database opened in onCreate is closed in onDestroy.
 */
package com.mellezo.board;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

public class NotificationHelperService extends IntentService {
    SQLiteDatabase database;

    SharedPreferences preferences;

    public NotificationHelperService() {
        super("NotificationHelperService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Opens its own helper instance, so closing this database in onDestroy is this service's
        // job.
        database = new NoticeDatabaseHelper(getApplicationContext(), "Notice Board DB", null).getWritableDatabase();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if("actionSubs".equals(action)){
                String richCat = intent.getStringExtra("richCat");
                // "richCat" must be present, since equals is called on it. A category matching
                // none of the three still syncs and cancels.
                if(richCat.equals("Course Updates")) {
                    // The channel is appended without a duplicate check, so subscribing twice
                    // stores it twice.
                    ArrayList<String> courseChannels = NoticeDatabaseUtils.decodeChannels(preferences.getString(getResources().getString(R.string.preferences_courses_enrolled), ""));
                    courseChannels.add(intent.getStringExtra("channelName"));
                    // commit writes synchronously, so the list is stored before syncSubscriptions
                    // reads the preferences.
                    preferences.edit().putString(getResources().getString(R.string.preferences_courses_enrolled), NoticeDatabaseUtils.encodeChannels(courseChannels)).commit();
                }
                else if(richCat.equals("Clubs and Cells")){
                    ArrayList<String> clubsChannels = NoticeDatabaseUtils.decodeChannels(preferences.getString(getResources().getString(R.string.preferences_clubs_subscribed), ""));
                    clubsChannels.add(intent.getStringExtra("channelName"));
                    preferences.edit().putString(getResources().getString(R.string.preferences_clubs_subscribed), NoticeDatabaseUtils.encodeChannels(clubsChannels)).commit();
                }
                else if(richCat.equals("Everything else")){
                    ArrayList<String> otherSubChannels = NoticeDatabaseUtils.decodeChannels(preferences.getString(getResources().getString(R.string.preferences_other_channels_subscribed), ""));
                    otherSubChannels.add(intent.getStringExtra("channelName"));
                    preferences.edit().putString(getResources().getString(R.string.preferences_other_channels_subscribed), NoticeDatabaseUtils.encodeChannels(otherSubChannels)).commit();
                }
                PickChannelsActivity.syncSubscriptions(getApplicationContext(), preferences);
                // Here "pushId" is an int extra naming the notification. Below, the same key is
                // read as a string naming the notice row.
                cancelNotification(intent.getIntExtra("pushId", 0));
                return;
            }
            if("actionSubsIgnore".equals(action)){
                cancelNotification(intent.getIntExtra("pushId", 0));
                return;
            }
            String pushId = intent.getStringExtra("pushId");
            // With no matching row, nothing changes and the cursor is still closed.
            Cursor cursor = database.query("noticesTable", null, "pushId == ?", new String[]{pushId}, null, null, null);
            if (cursor.moveToFirst()) {
                if ("actionNDismiss".equals(action)) {
                    NoticeDatabaseUtils.updateIntColumn(database, cursor, pushId, "n_id", -1);
                } else if ("actionNMarkRead".equals(action)) {
                    NotificationManagerCompat.from(getApplicationContext()).cancel(cursor.getInt(cursor.getColumnIndex("n_id")));
                    NoticeDatabaseUtils.updateIntColumn(database, cursor, pushId, "n_id", -1);
                    // The cursor is not requeried after the update, so the log line below adds 1
                    // again to show the new count.
                    NoticeDatabaseUtils.updateIntColumn(database, cursor, pushId, "reads", NoticeDatabaseUtils.getIntColumn(cursor, "reads") + 1);
                    Log.e("Reads for:", NoticeDatabaseUtils.getStringColumn(cursor, "title") + " Reads: " + (NoticeDatabaseUtils.getIntColumn(cursor, "reads") + 1));
                    // Marks the read at C-CODE/reads/<pushId>/<USER-ID>, with empty path segments
                    // when those preferences are unset.
                    FirebaseDatabase.getInstance().getReference().child(preferences.getString("C-CODE", "")).child("reads").child(pushId).child(preferences.getString("USER-ID", "")).setValue(true);
                }
            }
            cursor.close();
        }
    }

    void cancelNotification(int notificationId){
        NotificationManagerCompat.from(getApplicationContext()).cancel(notificationId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        database.close();
    }
}
