/*
 * Runs as a foreground service that uploads a batch of local files to Firebase Storage and then
 * writes a notice record to the Realtime Database. onStartCommand reads the file list and the
 * notice from the intent. startUploads gives each file a slot in a set of parallel lists and
 * starts its upload. UploadMonitorTask polls those lists every five seconds and updates the
 * notification. When every slot is done it attaches the download URLs, asks for a short dynamic
 * link and saves the notice; onUploadSuccess then clears the upload cache, asks NetworkSync to
 * sync and stops the service, while failures end in showError.
 */
package com.mellezo.board;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class UploadService extends Service {

    /**
     * The same id goes to notify and to startForeground, so each later notify replaces the
     * foreground notification instead of posting a second one.
     */
    public static final Integer NOTIFICATION_ID = 76;

    /**
     * Holds only the list from the latest intent, without the derived jpg entries; its size is
     * what the notification shows as sub text.
     */
    ArrayList<String> uriStrings;
    Uri currentUri;
    String uploadFolder;

    /**
     * Per-slot states kept in statuses: the monitor treats ERROR and UPLOAD_FAILED as failures and
     * any value other than DONE as still running.
     */
    public static final Integer STATUS_PENDING = 101;
    public static final Integer STATUS_PAUSED = 102;
    public static final Integer STATUS_ERROR = 103;
    public static final Integer STATUS_RETRYING = 104;
    public static final Integer STATUS_QUEUED = 105;
    public static final Integer STATUS_DONE = 106;
    public static final Integer STATUS_UPLOAD_FAILED = 107;

    /**
     * The lists are parallel: index i in uploadTasks, bytesUploaded, totalBytes, statuses, uris
     * and downloadUrls all describe the same file, so they are always appended together.
     */
    ArrayList<UploadTask> uploadTasks;

    boolean isPublishing = false;
    boolean isPaused = false;

    SharedPreferences prefs;
    /**
     * Progress treats these as unit counts, not bytes: each slot's total is 1, and its uploaded
     * value becomes 1 only when that upload finishes.
     */
    ArrayList<Long> bytesUploaded;
    ArrayList<Long> totalBytes;
    ArrayList<Integer> statuses;

    ArrayList<Uri> uris;
    ArrayList<String> downloadUrls;
    ArrayList<String> selectedChannels;
    NoticeData notice;


    NotificationCompat.Builder notificationBuilder;
    NotificationManagerCompat notificationManager;

    FirebaseStorage storage;
    StorageReference storageRef;

    FirebaseDatabase database;
    DatabaseReference noticesRef;

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(UploadService.this);

        database = FirebaseDatabase.getInstance();
        // The "C-CODE" preference, defaulting to "demo", scopes both the pending notices path here
        // and the images path below, so prefs must be read first.
        noticesRef = database.getReference().child(prefs.getString("C-CODE", "demo")).child("pending_notices");

        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference().child(prefs.getString("C-CODE", "demo")).child("images");

        uriStrings = new ArrayList<>();
        downloadUrls = new ArrayList<>();

        uris = new ArrayList<>();
        bytesUploaded = new ArrayList<>();

        uploadTasks = new ArrayList<>();

        totalBytes = new ArrayList<>();
        statuses = new ArrayList<>();

        auth = FirebaseAuth.getInstance();

        // This one builder is changed and re-posted by every later step; it starts as an ongoing
        // notification with an indeterminate bar.
        notificationBuilder = new NotificationCompat.Builder(UploadService.this, "channel-1")
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setContentTitle("Uploading notice")
                .setContentText("")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Please wait while your notice is being uploaded to our secure servers. Uploads will automatically resume in case of connectivity failure."))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setAutoCancel(false)
                .setProgress(100, 0, true)
                .setColor(getResources().getColor(R.color.colorPrimary));

        // The builder names "channel-1", so on API 26 and later the channel is registered before
        // the first notify.
        createNotificationChannel();
        notificationManager = NotificationManagerCompat.from(UploadService.this);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        // startForeground ties the running service to this notification id, which the rest of the
        // class keeps updating.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());

    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Services";
            String description = "Notifications from this channel represents an important service that's actively running.";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Registering a channel id that already exists has no effect, so running this on every
            // onCreate leaves the channel as it is.
            NotificationChannel channel = new NotificationChannel("channel-1", name, importance);
            channel.setDescription(description);

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            try {
                notificationManager.createNotificationChannel(channel);
            } catch (Exception e) {
                // A failed registration is only printed, and the notification is still posted.
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart hands no intent, and the batch it carried is gone, so it stops too.
        if (intent == null || intent.getAction() != null && intent.getAction().equals("close-service")) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        Toast.makeText(UploadService.this, "Your notice will be uploaded and published", Toast.LENGTH_SHORT).show();


        // Expects "uris-key" to hold file URI strings and "notice-data-key" to hold a parcelable
        // NoticeData; if the list is missing, startUploads does nothing.
        uriStrings = intent.getStringArrayListExtra("uris-key");
        notice = intent.getParcelableExtra("notice-data-key");

        notificationBuilder.setProgress(100, 0, true);
        notificationBuilder.setContentText("Preparing files");
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        startUploads();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startUploads() {
        if (uriStrings != null) {
            // The folder name is the current time in milliseconds followed by the first seven
            // characters of "USER-ID", so each batch gets its own storage folder; uploadFile reads
            // this field.
            uploadFolder = Calendar.getInstance().getTimeInMillis() + prefs.getString("USER-ID", "Default").substring(0, 7);
            Iterator<String> uriStringsIterator;
            ArrayList<String> allUriStrings = new ArrayList<>();
            // Every .webp entry is preceded by a copy of its path with a "jpg" ending
            for (String s: uriStrings) {
                // Drops the last four characters and appends "jpg": "a/photo.webp" becomes
                // "a/photo.jpg".
                String str = s.substring(0, s.length() - 4) + "jpg";
                // Example: ["a/p.webp", "a/q.png"] becomes ["a/p.jpg", "a/p.webp", "a/q.png"], so
                // each webp file is preceded by its jpg path.
                if (s.contains(".webp")) {
                    allUriStrings.add(str);
                }
                Log.e("URI Copy", str);
                allUriStrings.add(s);
            }
            uriStringsIterator = allUriStrings.iterator();
            // This batch's entries follow those of any batch already held
            int i = uris.size();
            while (uriStringsIterator.hasNext()) {
                String url = uriStringsIterator.next();

                currentUri = Uri.parse(url);
                uris.add(currentUri);
                statuses.add(STATUS_PENDING);
                downloadUrls.add("");
                bytesUploaded.add(0L);
                // Adds an entry at slot i so that uploadFile can store the real task with set at
                // that index.
                uploadTasks.add(storageRef.putBytes(new byte[0]));
                // A total of 1 per file makes progress a count of finished files: with 4 slots and
                // 3 done, the monitor reports 3 * 100 / 4 = 75 percent.
                totalBytes.add(1L);
                uploadFile(i, currentUri);
                i++;
            }

            new UploadMonitorTask().execute(3);

            notificationBuilder.setContentText("Creating secure connection");
            notificationBuilder.setProgress(100, 0, true);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * Uploads one file to images/<storageFolder>/<uploadFolder>/<last path segment>, then records
     * the outcome in slot index once the upload and the download URL lookup both finish.
     */
    private void uploadFile(final int index, Uri uri) {
        final StorageReference fileRef = storageRef.child(NoticeDatabaseUtils.storageFolder()).child(uploadFolder).child(uri.getLastPathSegment());
        UploadTask uploadTask = fileRef.putFile(uri);
        uploadTasks.set(index, uploadTask);
        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    // Rethrowing fails the chained task, so the completion listener sees a failed
                    // upload and a failed URL lookup the same way.
                    throw task.getException();
                }
                return fileRef.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    statuses.set(index, STATUS_DONE);
                    Uri downloadUri = task.getResult();
                    // The URL is stored at the file's own index, so downloadUrls keeps the order
                    // of uris whichever upload finishes first.
                    downloadUrls.set(index, downloadUri.toString());
                    bytesUploaded.set(index, totalBytes.get(index));
                    Log.e("Upload Service", "upload complete");
                } else {
                    Log.e("Upload Service", "Failed to upload");
                    // The next monitor pass sees this state, posts error 5 and stops without
                    // publishing.
                    statuses.set(index, STATUS_UPLOAD_FAILED);
                }
            }
        });
    }

    /**
     * Runs on a background thread: it sums the slot counters into a percentage, checks the
     * statuses and, once all slots are done, publishes the notice.
     */
    private class UploadMonitorTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... integers) {
            // Poll the upload states until all are done or one has failed
            do {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                long totalProgress = 0;
                long currentProgress = 0;

                for (long l: totalBytes) {
                    totalProgress += l;
                }

                for (long l : bytesUploaded) {
                    currentProgress += l;
                }

                Log.e("Progress", "Total" + totalProgress + "Uploaded" + currentProgress);

                // If both sums are zero, the division gives NaN and the int cast turns it into 0.
                publishProgress((int) (currentProgress * 100.0 / totalProgress));

                boolean success = true;

                boolean hasFailed = false;
                // The scan stops at the first slot that is neither done nor failed, so a failure
                // in a later slot is seen only after the earlier slots finish; each failed slot
                // before that point posts its error, and the last one posted is the one shown.
                for (int status: statuses) {
                    if (status == STATUS_ERROR) {
                        showError(4);
                        hasFailed = true;
                    }
                    else if (status == STATUS_UPLOAD_FAILED) {
                        hasFailed = true;
                        showError(5);
                    }
                    else if (status != STATUS_DONE) {
                        success = false;
                        break;
                    }
                }

                if (hasFailed) {
                    // Returns without saving the notice; the service keeps running until the error
                    // notification's tap sends "close-service".
                    return true;
                } else if (success) {
                    // All slots are done, so the notification is made dismissable before the
                    // publishing step posts its own text.
                    notificationBuilder.setProgress(0, 0, false);
                    notificationBuilder.setOngoing(false);
                    notificationBuilder.setAutoCancel(true);
                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                    break;
                }

            } while (true);

            selectedChannels = new ArrayList<>();

            savePublishedNotice();
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Zero keeps the bar indeterminate; any other value shows a determinate bar, so 75
            // gives "75% Complete".
            if (values[0] == 0) {
                notificationBuilder.setProgress(100, 0, true);
            } else {
                notificationBuilder.setProgress(100, values[0], false);
            }
            notificationBuilder.setContentText(values[0] + "% Complete");
            notificationBuilder.setSubText("" + uriStrings.size());
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }

        /**
         * Builds the final notice from the download URLs and its channel list, takes a new
         * database key, asks for a short link carrying that key, then writes the notice whether or
         * not the link was created.
         */
        public void savePublishedNotice() {
            notificationBuilder.setProgress(100, 0, true);
            notificationBuilder.setContentText("Publishing your notice");
            notificationBuilder.setSubText("" + uriStrings.size());
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

            // Assigns the service's own list in slot order, including the URLs of the derived jpg
            // entries.
            notice.urls = downloadUrls;
            // doInBackground empties selectedChannels just before this call, so this branch is
            // skipped and notice.selectedChannels keeps the list it arrived with.
            if(selectedChannels.size() != 0) {
                notice.selectedChannels = new ArrayList<>();
                Log.e("Upload Service", "Copying");
                for (String s : selectedChannels) {
                    notice.selectedChannels.add(s);
                }
            }

            HashMap<String, Boolean> channels = new HashMap<>();
            selectedChannels = new ArrayList<>();
            // Each channel becomes a key mapped to true, so ["cse", "all"] gives {cse=true,
            // all=true}; the list is then set to null so that only the map is written.
            for (String s: notice.selectedChannels) {
                channels.put(s, true);
                selectedChannels.add(s);
            }

            Calendar calendar = Calendar.getInstance();

            notice.channels = channels;
            notice.selectedChannels = null;

            // push().getKey() makes a unique key on the client without writing anything; the
            // notice is later written straight under pending_notices with this key, not under the
            // date child.
            final String key = noticesRef.child(NoticeDatabaseUtils.getDate(calendar)).push().getKey();

            // The link carries the notice key as a query parameter; the Android parameters send it
            // to this package and give a store listing as the fallback address.
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(Uri.parse("https://app.campus-app.example/?notice=" + key))
                    .setDomainUriPrefix("https://links.campus-app.example")
                    .setAndroidParameters(
                            new DynamicLink.AndroidParameters.Builder("com.mellezo.board")
                                    .setMinimumVersion(24)
                                    .setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.mellezo.board"))
                                    .build())
                    .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                    .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                        @Override
                        public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                            // If the link request fails, shareLink keeps the value it arrived with
                            // and the notice is still saved.
                            if (task.isSuccessful()) {
                                Uri shortLink = task.getResult().getShortLink();
                                notice.shareLink = shortLink.toString();
                            }

                            notice.sendingDateTime = null;
                            // ServerValue.TIMESTAMP is a marker that the database replaces with
                            // its own time of the write.
                            notice.serverTime = ServerValue.TIMESTAMP;
                            noticesRef
                                    .child(key)
                                    .setValue(notice)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            onUploadSuccess();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            e.printStackTrace();
                                            // Error 9 marks a failed database write; the service
                                            // keeps running until the notification is tapped.
                                            showError(9);
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Runs after the notice is written: it marks the notification as done, clears local upload
     * copies, asks NetworkSync for a forced notice sync and stops the service.
     */
    void onUploadSuccess() {

        Toast.makeText(UploadService.this, "Your notice was uploaded successfully", Toast.LENGTH_SHORT).show();
        // setTimeoutAfter(600000) removes the notification after ten minutes.
        notificationBuilder.setContentTitle("Your notice is now live!")
                .setProgress(0, 0, false)
                .setAutoCancel(true)
                .setContentText("Notice was uploaded securely to cloud.")
                .setTimeoutAfter(600000);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

        clearCache();

        Intent i = new Intent(this, NetworkSync.class);
        i.putExtra("action", "syncNotices");
        i.putExtra("forceSync", "");
        startService(i);

        // Stops two seconds later without holding up the main thread
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 2000);
    }

    /**
     * Turns the shared notification into a dismissable error that shows the code; code 10 gets its
     * own title and text. Tapping it sends "close-service" to this service, and onStartCommand
     * then stops it.
     */
    public void showError(int errorCode) {
        notificationBuilder.setContentTitle("Failed to upload notice");

        notificationBuilder.setContentText("Error Code: " + errorCode);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("Error Code: " + errorCode));
        if (errorCode == 10) {
            notificationBuilder.setContentTitle("Fatal error while publishing notice");
            notificationBuilder.setContentText("This notice will not reach most of the audience, hence you are requested to post this notice again.");
        }
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setProgress(0, 0, false);
        Intent intent = new Intent(UploadService.this, UploadService.class);
        intent.setAction("close-service");
        // The request code and flags are both 0, so repeated calls match and return the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    FirebaseAuth auth;

    /**
     * Deletes only the entries directly inside <files dir>/Uploads Cache/; a missing folder or a
     * null listing does nothing, and a non-empty subfolder stays because File.delete fails on it.
     */
    void clearCache() {
        String internalCacheDir = UploadService.this.getFilesDir().getAbsolutePath() + "/";
        File cacheDirectory = new File(internalCacheDir + "Uploads Cache" + File.separator);
        if (cacheDirectory.isDirectory()) {
            File[] files = cacheDirectory.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }

}
