/*
 * Keeps a local SQLite notices table and the shared preferences in step with a Firebase Realtime
 * Database tree rooted at the stored C-CODE, running as a started background service.
 * onStartCommand reads the intent's "action" extra and chooses one of three jobs: a notice
 * refresh, a read of user and channel data, or a connectivity probe. Each accepted action
 * increments pendingJobs, and the completion and cancel paths of those jobs call onJobFinished,
 * which stops the service once the count falls to zero. The notice refresh walks forward one day
 * at a time: refreshNotices picks a date, loadNoticesForDate reads and stores it, then calls
 * refreshNotices(true) again until today is reached. Outcomes go out as local broadcasts that
 * carry a "result" string.
 */
package com.mellezo.board;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Started service with no binding; its fields carry state between onStartCommand calls and the
 * asynchronous database callbacks for as long as this instance lives.
 */
public class NetworkSync extends Service {
    FirebaseDatabase database;

    /**
     * Reassigned by each loadNoticesForDate and startFirstSync call, so it only holds the most
     * recent read's location; registered listeners do not depend on it afterwards.
     */
    DatabaseReference reference;

    SharedPreferences prefs;
    /**
     * Shared editor used by most writers; the user-details listener in fetchUserAndChannelData
     * replaces it with a fresh editor before writing.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Opened in onCreate; onStartCommand and refreshNotices reopen it from dbHelper whenever they
     * find it closed, before querying.
     */
    SQLiteDatabase noticesDb;
    NoticeDatabaseHelper dbHelper;


    /**
     * Each accepted action intent cancels the previous instance and creates a new one.
     */
    DelayedFinishTask delayedTask;
    /**
     * Epoch milliseconds read from lastSyncDateTime, with 0 when the key is absent, which always
     * falls outside the three-hour window.
     */
    long lastSyncTime;

    public NetworkSync() {
    }
    /**
     * The same id is used for notify and startForeground, so the one progress notification is
     * promoted and later removed by stopForeground(true).
     */
    public final int notificationId=634;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        database = FirebaseDatabase.getInstance();
        prefsEditor = prefs.edit();

        refreshing = false;
        channelsRefreshing = false;
        firstSyncDone = false;
        dbHelper = NoticeDatabaseHelper.getInstance(getApplicationContext());
        noticesDb = dbHelper.getWritableDatabase();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * refreshing blocks a second notice chain while one runs, channelsRefreshing does the same for
     * the channels read, and firstSyncDone tells refreshNotices that the first-sync checks have
     * already run during the current chain.
     */
    boolean refreshing, firstSyncDone, channelsRefreshing;
    long channelsLastSync;
    /**
     * Number of accepted action intents whose work has not yet reported back through
     * onJobFinished.
     */
    int pendingJobs = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        checkAppVersion();
        if(intent!=null && intent.hasExtra("action")){
            // "Failure" is only returned when C-CODE is absent, so a missing code or a signed-out
            // user stops the service before any job is counted.
            if(prefs.getString("C-CODE","Failure").equals("Failure") || FirebaseAuth.getInstance().getCurrentUser()==null){
                stopSelf(); //Here C_CODE isnt set hence device is logged out
                return super.onStartCommand(intent, flags, startId);
            }
            Log.e("Network Sync",""+pendingJobs+"Jobs");
            // Counted before dispatch, so every branch below, including the refusals, must call
            // onJobFinished exactly once to balance it.
            pendingJobs++;

            if(delayedTask!=null)
                delayedTask.cancel(true);
            delayedTask = new DelayedFinishTask();


            if(!noticesDb.isOpen()){
                noticesDb= dbHelper.getWritableDatabase();
            }
            // Only used to learn whether noticesTable holds at least one row, through moveToFirst;
            // it is closed at the end of this block.
            Cursor busyCursor = noticesDb.query("noticesTable", null, null, null, null, null,
                    "sendingDateTime DESC ");

            if(intent.getStringExtra("action").equals("syncNotices")){

                lastSyncTime = prefs.getLong("lastSyncDateTime", 0);
                Log.e("LastSync",""+lastSyncTime);

                // The window is 3 * 60 * 60 * 1000 = 10,800,000 ms added to lastSyncDateTime, which
                // refreshNotices writes in epoch milliseconds, so both sides share one format. A
                // sync is refused only when all three hold: still inside the window, no forceSync
                // extra, and noticesTable has a row. An empty table always gets a sync.
                if(((lastSyncTime + (3 * 60 * 60 * 1000)) > System.currentTimeMillis())  && (!intent.hasExtra("forceSync")) && busyCursor.moveToFirst()){
                    broadcastMessage("sync denied");
                    Log.e("Notices Sync","DENIED");
                    onJobFinished();
                }
                else if(!refreshing){
                    Log.e("Executing Notice ","Refresh happening");
                    // Cleared when the day-by-day chain reaches today, when the first sync ends, or
                    // when a read is cancelled.
                    refreshing = true;
                    refreshNotices(false);
                }
                else {
                    Log.e("Notice refresh", "Denied as Refresh already happening");
                    onJobFinished();
                }
            }else
            if(intent.getStringExtra("action").equals("actionSyncChannelData")){
                channelsLastSync = prefs.getLong("channelsLastSync",0);

                // Same rule as the notice window but over 20 * 60 * 60 * 1000 = 72,000,000 ms. For
                // example, a stored channelsLastSync ten hours old with rows present and no
                // forceSync is refused.
                if( ( channelsLastSync + (20 * 60 * 60 * 1000) > System.currentTimeMillis() )  && (!intent.hasExtra("forceSync")) && busyCursor.moveToFirst()){
                    broadcastMessage("sync denied");
                    onJobFinished();
                }else if(!channelsRefreshing) {
                    fetchUserAndChannelData();
                    // Set after the call is safe because the listeners only fire later. It is
                    // cleared when the channels read ends, whether it succeeds or is cancelled.
                    channelsRefreshing = true;
                }else{
                    Log.e("Channel refresh", "Denied as Refresh already happening");
                    onJobFinished();
                }
            }
            else if(intent.getStringExtra("action").equals("actionGetCurrentNetwork")){
                // Finishes asynchronously: the task's onConnectivityResult calls onJobFinished, so
                // no call is made here.
                new ConnectivityCheckTask(this).execute();
            }

            else
            onJobFinished();
            busyCursor.close();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stops the service when the installed versionCode is below the stored lastSupportedVersion.
     * If the package lookup fails, 10000 is used instead; an absent preference reads as 0, which
     * never stops the service. Example: stored 12 with installed 11 gives 11 < 12, so stopSelf is
     * called.
     */
    void checkAppVersion(){
        PackageManager manager = getPackageManager();
        PackageInfo info;
        int versionCode = 10000;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            versionCode =info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (versionCode<prefs.getInt("lastSupportedVersion",0)) {
            stopSelf();
        } }

    /**
     * Reads C-CODE/notices/<date> once and inserts each child through insertNotice, keyed by the
     * child's key. After the day is stored, lastSyncDate becomes that date and
     * refreshNotices(true) continues the chain with the following day. A cancelled read ends the
     * chain and the job.
     */
    public void loadNoticesForDate(final String date){
        reference = database.getReference().child(prefs.getString("C-CODE","Null")).child("notices").child(date);

        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    // A child that fails to map or insert is skipped, so one malformed entry does
                    // not stop the rest of the day.
                    try {
                        NoticeData notice = child.getValue(NoticeData.class);
                        if (notice != null) {
                            NoticeDatabaseUtils.insertNotice(noticesDb, notice, child.getKey(), firstSyncDone, prefs, 99);
                        }
                    } catch (Exception e){ Log.e("ERROR","Incorrect notice format... Web walo ko pakdo");}
                }
                    // Written even when the day had no notices, so the next step of the chain
                    // still advances from this date.
                    prefsEditor.putString("lastSyncDate", date).commit();
                    Log.e("Last Sync Complete Till", date);

                broadcastMessage("unreadCountUpdated");
                prefsEditor.commit();
                // Continues the chain from the date just stored. The chain ends inside
                // refreshNotices once that date reaches today.
                refreshNotices(true);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                refreshing = false;
                onJobFinished();
            }
        });
    }
    /**
     * The id "channel-1" must match the one passed to the builder in startFirstSync, or on API 26+
     * the notification has no channel to post to.
     */
    private void createServicesChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Services";
            String description = "Notifications from this channel represents an important service that's actively running.";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("channel-1", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    /**
     * Sets the express-lane preference, shows an ongoing notification with indeterminate progress,
     * and promotes the service to the foreground. It then reads the whole C-CODE/notices subtree
     * in a single request. Success broadcasts unreadCountUpdated, noticesUpdated and
     * firstSyncCompleted; failure broadcasts firstSyncFailed. Both outcomes leave the foreground,
     * clear refreshing and finish the job.
     */
    public void startFirstSync(){
        prefsEditor.putBoolean(getResources().getString(R.string.preferences_launch_express_lane),true).commit();
        NotificationCompat.Builder notificationBuilder;

            notificationBuilder =
                    new NotificationCompat.Builder(this,"channel-1")
                            .setSmallIcon(R.drawable.ic_notification_logo)
                            .setContentTitle("Syncing your notices")
                            .setContentText("Please wait while we fetch your notices from cloud.")
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText("Please wait while we fetch your notices from cloud."))
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT).setOngoing(true)
                            .setAutoCancel(false).setProgress(100, 0 , true).setColor(getResources().getColor(R.color.colorPrimary));

        // Runs before notify and startForeground so the channel exists on API 26+ when the
        // notification is posted.
        createServicesChannel();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(notificationId, notificationBuilder.build());

        startForeground(notificationId, notificationBuilder.build());
        // Subscriptions are fetched alongside the notices read; that read does not count as a job.
        syncSubscriptions();
        Log.e("FirstSync","Starting");
        reference = database.getReference().child(prefs.getString("C-CODE","Null")).child("notices");

        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The first level holds date nodes and the second holds notices keyed by id,
                // matching the per-day layout read by loadNoticesForDate.
                for (DataSnapshot thisSnapshot : dataSnapshot.getChildren()) {

                    for (DataSnapshot childSnapshot : thisSnapshot.getChildren()) {
                        try {
                            NoticeData notice = childSnapshot.getValue(NoticeData.class);

                            if (notice != null) {
                                NoticeDatabaseUtils.insertNotice(noticesDb, notice, childSnapshot.getKey(), firstSyncDone, prefs, 99);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("Snapshot ", childSnapshot.toString());
                        }
                    }
                    // Set to today's date after each date node, so the next refresh begins from
                    // today instead of walking through the whole history again.
                    prefsEditor.putString("lastSyncDate", NoticeDatabaseUtils.currentDate()).commit();
                    Log.e("FirstSync Complete Till", NoticeDatabaseUtils.currentDate());
                    prefsEditor.commit();
                }
                    broadcastMessage("unreadCountUpdated");
                    broadcastMessage("noticesUpdated");
                    broadcastMessage("firstSyncCompleted");
                    stopForeground(true);
                    refreshing = false;
                    onJobFinished();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                broadcastMessage("firstSyncFailed");
                Log.e("First Sync Failed", "");
                stopForeground(true);
                refreshing = false;
                onJobFinished();
            }
        });
    }

    /**
     * With backWards true it moves on to the day after the stored lastSyncDate; with false it
     * reloads lastSyncDate itself. The default date, three months ago, doubles as a marker: when
     * it comes back, either no sync date is stored or it equals that day, and a full first sync
     * runs instead.
     */
    public void refreshNotices(boolean backWards){

        //Check if db is not cleared/deleted. and If not first sync then check if data not availible.

        Calendar threeMonthAgo = Calendar.getInstance();
        threeMonthAgo.add(Calendar.MONTH, -3);

        if(!noticesDb.isOpen()){
            noticesDb= dbHelper.getWritableDatabase();
        }
        String lastSync= prefs.getString("lastSyncDate", NoticeDatabaseUtils.getDate(threeMonthAgo));
        Log.e("NetworkSync","refreshNoticesDB, isFirstSync"+ firstSyncDone +" LastSync: "+lastSync);
        // These checks run at the start of each chain; firstSyncDone stays true while the chain
        // runs, so later steps skip them.
        if(!firstSyncDone) {
            if(lastSync.equals(NoticeDatabaseUtils.getDate(threeMonthAgo))){
                startFirstSync();
                firstSyncDone=true;
                Log.e("First Sync","");
                return;
            }
            Log.e("NetworkSync", "Not First sync, check if DB was upgraded");
                Cursor cursor = noticesDb.query("noticesTable", null, null, null, null, null,
                        "sendingDateTime DESC ");

                // An empty table while lastSyncDate is still stored means the stored rows are
                // gone, so everything is fetched again.
                if (!cursor.moveToFirst()) {  //cursor empty
                    cursor.close();
                    Log.e("Looks like", "OLD DB was deleted: Time to refresh again");
                    startFirstSync();
                    firstSyncDone = true;
                    return;
                }
                cursor.close();
            }

        if(backWards) {
            // The chain ends once lastSync is on or after today. getDate output is compared
            // with Long.parseLong, so it must be all digits and grow with the date. The
            // lastSyncDateTime stored here is what the three-hour window in onStartCommand checks.
            if(Long.parseLong(lastSync) >= Long.parseLong(NoticeDatabaseUtils.getDate(Calendar.getInstance()))){
                Log.e(lastSync, NoticeDatabaseUtils.getDate(Calendar.getInstance()));
                broadcastMessage("noticesUpdated");
                refreshing = false;
                Log.e("NoticeUpdated", "Result Sent");
                prefsEditor.putLong("lastSyncDateTime", System.currentTimeMillis()).commit();
                // Resetting firstSyncDone makes the next chain repeat the first-sync checks.
                firstSyncDone = false; onJobFinished(); return;
            }
            Calendar c = NoticeDatabaseUtils.parseDate(lastSync);
            c.add(Calendar.DAY_OF_MONTH, 1);  //next sync date +1 day

            loadNoticesForDate(NoticeDatabaseUtils.getDate(c));
            Log.e("REfresing for ", NoticeDatabaseUtils.getDate(c));
        }else{
            // Re-reads the last synced day itself, so notices added to that day after it was last
            // read are still stored.
            loadNoticesForDate(lastSync);
            Log.e("REfresing for ",lastSync);
        }

    }

    /**
     * Starts several independent single reads: admin phone, admin name, the user's readOnly flag,
     * the user's profile, and the channel list. Only the channel listener clears
     * channelsRefreshing and calls onJobFinished, so the job ends when channels are stored,
     * whatever state the other reads are in.
     */
    public void fetchUserAndChannelData(){

        // C-CODE is read when each path is built; if the profile listener later rewrites C-CODE,
        // the reads already issued still use the old value.
        database.getReference().child(prefs.getString("C-CODE","")).child("phone")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            String adminPhone = dataSnapshot.getValue(String.class);
                            prefs.edit().putString("adminPhone", adminPhone).apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
        database.getReference().child(prefs.getString("C-CODE","")).child("name")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            String adminName = dataSnapshot.getValue(String.class);
                            prefs.edit().putString("adminName", adminName).apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        database.getReference().child(prefs.getString("C-CODE","")).child("users")
                .child(FirebaseAuth.getInstance().getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                      try{
                          // A missing readOnly node yields a null Boolean that throws on unboxing;
                          // the catch leaves USER_READ_ONLY unchanged.
                          boolean readOnly = dataSnapshot.child("readOnly").getValue(Boolean.class);
                          prefs.edit().putBoolean("USER_READ_ONLY",readOnly).apply();
                      }catch (Exception e){
                          e.printStackTrace();
                      }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });



        // Read from the root users node, not under the college code, using the stored USER-ID.
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(prefs.getString("USER-ID", ""))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        final UserDetails user = dataSnapshot.getValue(UserDetails.class);
                        prefsEditor = prefs.edit();
                        // A missing user node clears every preference, including C-CODE, so the
                        // next onStartCommand sees "Failure" and stops as signed out.
                        if(user==null){
                            prefsEditor.clear().commit();
                            Log.e("USER ","This user's account is deleted.");
                            return;
                        }
                        prefsEditor.putString("NAME", user.username);
                        prefsEditor.putString("ROLL", user.rollNo);
                        prefsEditor.putString("C-CODE", user.collegeCode);
                        prefsEditor.putString("USER-TYPE", user.userType);
                        prefsEditor.putString("USER-ID", user.uid);
                        prefsEditor.apply();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });



        database.getReference().child(prefs.getString("C-CODE","")).child("channels")
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Iterable<DataSnapshot> dataList = dataSnapshot.getChildren();
                ArrayList<String> posting = new ArrayList<>();
                ArrayList<String> all = new ArrayList<String>();
                ArrayList<String> course = new ArrayList<String>();
                ArrayList<String> clubs = new ArrayList<String>();
                ArrayList<String> other = new ArrayList<String>();


                // Every channel that parses goes into all. It goes into posting when postRights
                // maps the user's type or id to true, and into at most one category list based on
                // richCategory. Channels with no known category appear only in all and possibly
                // posting.
                for(DataSnapshot snapshot : dataList){
                    try {
                        Channel currentChannel = snapshot.getValue(Channel.class);
                        currentChannel.channelName = snapshot.getKey();
                        all.add(snapshot.getKey());
                        Map<String, Boolean> rights = currentChannel.postRights;

                        // containsKey is checked first because get on a missing key returns null,
                        // which would throw on unboxing. A stored false denies the right. Example:
                        // {"student": true} with USER-TYPE "student" adds the channel to posting.
                        if (rights.containsKey(prefs.getString("USER-TYPE", ""))
                                && rights.get(prefs.getString("USER-TYPE", ""))) {
                            posting.add(snapshot.getKey());
                        } else if (rights.containsKey(prefs.getString("USER-ID", ""))
                                && rights.get(prefs.getString("USER-ID", ""))) {
                            posting.add(snapshot.getKey());
                        }
                        if(currentChannel.richCategory!=null) {
                            if (currentChannel.richCategory.equals("Course Updates")) {
                                course.add(currentChannel.channelName);
                            }
                            else if (currentChannel.richCategory.equals("Clubs and Cells")) {
                                clubs.add(currentChannel.channelName);
                            }
                            else if (currentChannel.richCategory.equals("Everything else")) {
                                other.add(currentChannel.channelName);
                            }
                        }


                        Log.e("Channel:", snapshot.getKey());
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.e("App Crashed","Invalid channel");
                    }
                    }
                prefsEditor.putString("allChannels", NoticeDatabaseUtils.encodeChannels(all));
                prefsEditor.putString("postingChannels", NoticeDatabaseUtils.encodeChannels(posting));
                prefsEditor.putString("courseChannels", NoticeDatabaseUtils.encodeChannels(course));
                prefsEditor.putString("clubsCellsChannels", NoticeDatabaseUtils.encodeChannels(clubs));
                prefsEditor.putString("otherChannels", NoticeDatabaseUtils.encodeChannels(other));
                // This timestamp feeds the 20-hour window in onStartCommand.
                prefsEditor.putLong("channelsLastSync", System.currentTimeMillis());

                prefsEditor.commit();
                channelsRefreshing=false;
                broadcastMessage("channelsUpdated");
                onJobFinished();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                channelsRefreshing=false;
                onJobFinished();
            }
        });
        syncSubscriptions();
    }

    /**
     * Issues two reads of the user's subscriptions. The first compares the server's lastEdited
     * with the stored sstm and reloads only when the server value is newer. The second reloads
     * unconditionally. Neither counts as a job or calls onJobFinished.
     */
    public void syncSubscriptions(){
        FirebaseDatabase.getInstance().getReference().child("users").child(prefs.getString("USER-ID", ""))
                .child("lastEdited").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Stays 0 when lastEdited is missing or not a Long; with a stored sstm of 0 or
                // more, the reload below is then skipped.
                long editedTime = 0;
                try {
                    editedTime = (Long) dataSnapshot.getValue();
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Only reload subscriptions when they were edited after the last stored time
                if(editedTime>prefs.getLong("sstm",0)){
                    final long finalEditedTime = editedTime;
                    FirebaseDatabase.getInstance().getReference().child("users").child(prefs.getString("USER-ID", ""))
                            .child("subscriptions").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            // Checked again because another reload may have stored a newer sstm
                            // while this read was in flight.
                            if(finalEditedTime<prefs.getLong("sstm",0)){
                                return;
                            }
                            ArrayList<String> subArrayList = (ArrayList<String>) dataSnapshot.getValue();
                            prefs.edit().putString("tempSubArray", NoticeDatabaseUtils.encodeChannels(subArrayList)).commit();
                            NoticeDatabaseUtils.saveSubscriptions(prefs,subArrayList,getResources());
                            Log.e("Selected fron SP",NoticeDatabaseUtils.
                                    loadSubscriptions(getApplicationContext(),getResources()).toString());
                            // Stored only after the subscriptions are saved, so a failed save
                            // leaves the old time and a later run retries.
                            prefs.edit().putLong("sstm",finalEditedTime).apply();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.e("failed setting subs",""+databaseError);
                        }
                    });

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Failed lastsYNCtIME",""+databaseError);
            }
        });
        // Runs whatever lastEdited holds, so subscriptions are saved again on every call.
        FirebaseDatabase.getInstance().getReference().child("users").child(prefs.getString("USER-ID", ""))
        .child("subscriptions").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<String> subArrayList = (ArrayList<String>) dataSnapshot.getValue();
                prefs.edit().putString("tempSubArray", NoticeDatabaseUtils.encodeChannels(subArrayList)).commit();
                NoticeDatabaseUtils.saveSubscriptions(prefs,subArrayList,getResources());
                Log.e("Selected fron SP",NoticeDatabaseUtils.loadSubscriptions(getApplicationContext(),getResources()).toString());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    /**
     * Example: two accepted jobs make the count 2. The first finish leaves 1 and only logs; the
     * second reaches 0, leaves the foreground and stops the service. The <= check also stops the
     * service if extra calls push the count below zero.
     */
    public void onJobFinished(){
        pendingJobs--;
        if(pendingJobs<=0){
            stopForeground(true);
            stopSelf();
            Log.e("Sync Complete","Finishing Service");
        }else
            Log.e("Network Sync",""+pendingJobs+"Jobs remaining to finish");

    }
    public void broadcastMessage(String data){
        sendLocalBroadcast(this, data);
    }

    /**
     * Static so other components can send the same broadcast. Receivers filter on the action
     * "networkSync result" and read the message from the "result" extra.
     */
    public static void sendLocalBroadcast(Context activity, String message){
        Intent intent = new Intent("networkSync result");
        intent.putExtra("result", message);
        Log.e("Sending Broadcast", message);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Only checks the device's active network state, including the connecting state; it sends no
     * request.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Sleeps for the first argument in seconds and then calls onJobFinished, unless it was
     * cancelled while asleep. It needs at least one argument; sec[0] throws when none is passed.
     */
    public class DelayedFinishTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... sec) {
              Integer time = sec[0];
              try {
                  // For example, an argument of 5 sleeps 1000 * 5 = 5000 ms.
                  Thread.sleep(1000 * time);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
            if(isCancelled()){
                return null;
            }

            onJobFinished(); return null;
        }


    }


    /**
     * Two-stage check: first the active network must report connected, then an HTTP request must
     * return status 204 with an empty body. The outcome is stored in networkConnectivity and
     * broadcast as networkStateDetermined.
     */
    public class ConnectivityCheckTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;


        public ConnectivityCheckTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Cleared before the check so readers see false until a positive result is written.
            prefs.edit().putBoolean("networkConnectivity", false).commit();
            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(Void... args) {
                try{
                    boolean isConnected = false;

                    ConnectivityManager connManager
                            = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    assert connManager != null;
                    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

                    if (networkInfo != null && networkInfo.isConnected()) {
                        isConnected = true;
                    }

                    // With no connected network, false is returned without any request being made.
                    if (!isConnected) {
                        Log.d("TAG", "No network available!");
                        return false;
                    }

                    try {
                        // A portal or proxy that answers with a page or a redirect fails the
                        // 204-and-empty-body test and gives false. The connect timeout is 1900 ms;
                        // no read timeout is set.
                        HttpURLConnection urlc = (HttpURLConnection)
                                (new URL("http://clients3.google.com/generate_204")
                                        .openConnection());
                        urlc.setRequestProperty("User-Agent", "Android");
                        urlc.setRequestProperty("Connection", "close");
                        urlc.setConnectTimeout(1900);
                        urlc.connect();
                        if (urlc.getResponseCode() == 204 &&
                                urlc.getContentLength() == 0) {
                            return true;
                        }
                    } catch (IOException e) {
                        Log.e("TAG", "Error checking internet connection", e);
                        return false;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onConnectivityResult(result);
        }

       /**
        * A false result also stops the service. Both outcomes then broadcast and release the job
        * counted for actionGetCurrentNetwork.
        */
       protected void onConnectivityResult(Boolean result){
            super.onPostExecute(result);
           Log.d("TAG", "result" +result);
           if(result) {
                prefs.edit().putBoolean("networkConnectivity", true).commit();
            } else {
               prefs.edit().putBoolean("networkConnectivity", false).commit();
               stopSelf();
            }
           broadcastMessage("networkStateDetermined");
           onJobFinished();
        }
    }
}
