/*
 * Shows one notice stored in the local SQLite table "noticesTable" and offers actions on it:
 * calendar entry, alarm, sharing, maps, starring, attachment download and, for the sender,
 * deletion. onCreate resolves a pushId from the launching intent, then posts loadNotice,
 * populateViews and loadImages in that order. loadNotice owns noticeCursor, which nearly every
 * other method reads. If the row is missing, loadNotice asks NetworkSync to sync, and syncReceiver
 * reloads when the result arrives. Attachment progress is kept in the row's imageLocalLocations
 * column: null means never started, "D" means downloads are queued, and "AD" means every file was
 * found on disk. downloadReceiver and loadImages recount the files in external storage to move
 * between these states.
 */
package com.mellezo.board;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.transition.TransitionManager;
import android.support.transition.Fade;
import android.support.transition.Slide;
import android.support.transition.TransitionSet;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.transition.ChangeBounds;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as the listener for both adapters it creates: ChannelAdapter reports chip taps to
 * onChannelSelected, and ImageAdapter reports image taps to onImageClicked.
 */
public class OpenNoticeActivity extends AppCompatActivity implements ChannelAdapter.SelectionListener, ImageAdapter.ImageActionListener {

    Toolbar toolbar;
    TextView titleView, bodyPreviewView, readMoreView, datedView, senderNameView, designationView,
            eventDateView, eventTimeView, dateTypeView, venueView, fullBodyTitleView, fullBodyTextView,
            datePicker1View, datePicker2View, timePicker1View, timePicker2View, imagesDownloadCountView, downloadButton, errorTextView,
            importantView;

    LinearLayout dateTimeLayout,
            venueLayout, fullBodyView, alarmHintView, bodyPreviewContainer;
    CardView imagesDownloadCard;
    CardView dateVenueCard, peopleReadCard;
    RecyclerView channelsRecycler, imagesRecycler;
    TextInputEditText calendarTitleInput;
    Switch allDayToggle;
    RelativeLayout calendarAddLayout, sharingOverlay;

    /**
     * Cancelled by onBackPressed when it is set and still running; MarkReadTask.onPostExecute also
     * cancels it through its activity field.
     */
    MarkReadTask markReadTask;

    ViewGroup baseContainer;
    ViewGroup transitionContainer;
    ProgressBar progressBar;
    FloatingActionButton fab;
    View whiteOverlay, shadowView, dividerBelowReadMore;

    /**
     * The writable handle from the NoticeDatabaseHelper singleton; every column update in this
     * class goes through it.
     */
    SQLiteDatabase database;
    /**
     * Replaced on every loadNotice call, which closes the previous cursor first, so no other code
     * should keep a reference to an older cursor.
     */
    Cursor noticeCursor;
    /**
     * Key of the notice in noticesTable and of its children in the remote database; set once in
     * onCreate before any load.
     */
    String pushId;
    /**
     * imageUrls is rebuilt from the "urls" column by countImageUrls and startImageDownloads;
     * channelNames is set in populateViews and indexed by onChannelSelected.
     */
    ArrayList<String> imageUrls, channelNames;
    /**
     * Rebuilt by countDownloadedImages with file URIs for the attachments found on disk, in URL
     * order with missing files skipped; the image adapter, onImageClicked and the draft copy read
     * it.
     */
    ArrayList<Uri> imageUris;
    SharedPreferences prefs;
    /**
     * openedExternally decides whether back navigation reports RESULT_CANCELED. hasBody, hasVenue
     * and hasDateTime are set by populateViews and read by addToCalendar and the venue layout.
     * starred mirrors the row's starred column between toggles.
     */
    boolean openedExternally, starred, isAllDayEnd, hasBody, hasVenue, hasDateTime;
    /**
     * Number of requests enqueued by the latest startImageDownloads run; zero means every file was
     * already on disk.
     */
    int pendingDownloads;
    /**
     * startCalendar and endCalendar seed the calendar form and the insert intent: now and now plus
     * two hours by default, replaced by populateViews when the notice has a date. alarmCalendar is
     * assigned only in that case, and offerAlarmSnackbar checks it for null.
     */
    Calendar startCalendar, endCalendar, alarmCalendar;
    /**
     * Raw date-time string taken from startDateTime or endDateTime, depending on datePriority;
     * countdown timers hand it back to showEventTime when they finish.
     */
    String startDateTime;
    ChannelAdapter channelAdapter;
    TextView peopleReadView;

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public final int REQUEST_STORAGE_PERMISSION = 98,
            REQUEST_CALENDAR_PERMISSION = 99,
            REQUEST_CODE_UNUSED = 97;
    public final String SP_LIMIT_BREACHED_KEY = "spLimitBreached";
    /**
     * Becomes true once loadNotice finds the row. populateViews, loadImages and toggleImportant
     * return early while it is false, onResume skips the cursor, and sharing shows a warning.
     */
    boolean noticeFound = false;
    boolean pendingSync = false;

    public OpenNoticeActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content,
        // so the content-transition feature and the shared-element ChangeBounds are set first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setSharedElementEnterTransition(new ChangeBounds());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_notice);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // "Failure" is the default returned when no college code has been stored, and the check
        // below treats it as signed out.
        String collegeCode = prefs.getString("C-CODE", "Failure");

        peopleReadView = findViewById(R.id.open_people_read);
        peopleReadCard = findViewById(R.id.open_people_read_container);

        // Without a stored college code or a Firebase user, the user is sent to MainActivity with
        // sign-up-result 3 and this activity finishes; no view is bound and no load is posted.
        if (collegeCode.equals("Failure") || FirebaseAuth.getInstance().getCurrentUser() == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("sign-up-result", 3);
            startActivity(intent);
            finish();
        } else {
            //DESCRIPTION: init views
            errorTextView = findViewById(R.id.open_error_text);
            whiteOverlay = findViewById(R.id.open_white);
            baseContainer = findViewById(R.id.open_notice_base_container);
            sharingOverlay = findViewById(R.id.open_sharing_overlay);
            allDayToggle = findViewById(R.id.switch_all_day);
            calendarTitleInput = findViewById(R.id.calender_title);
            progressBar = findViewById(R.id.open_progress_bar);
            // Defaults for the calendar form, used as they are when the notice carries no date:
            // start is now and end is two hours later.
            startCalendar = Calendar.getInstance();
            endCalendar = Calendar.getInstance();
            endCalendar.add(Calendar.HOUR_OF_DAY, 2);
            datePicker1View = findViewById(R.id.date_picker_1);
            timePicker1View = findViewById(R.id.time_picker_1);
            datePicker2View = findViewById(R.id.date_picker_2);
            timePicker2View = findViewById(R.id.time_picker_2);
            alarmHintView = findViewById(R.id.set_alarm_hint_view);
            calendarAddLayout = findViewById(R.id.open_calender_add);
            shadowView = findViewById(R.id.shadow);
            fab = findViewById(R.id.fab);
            // The FAB goes straight to the calendar insert intent, using the current start and end
            // values.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToCalendar();
                }
            });

            Intent intent = getIntent();
            imagesDownloadCard = findViewById(R.id.open_images_download);
            titleView = findViewById(R.id.open_title);
            bodyPreviewView = findViewById(R.id.open_body_preview);
            bodyPreviewContainer = findViewById(R.id.open_body_preview_container);
            readMoreView = findViewById(R.id.open_readMoreBody);
            dividerBelowReadMore = findViewById(R.id.open_divider_below_read_more);
            datedView = findViewById(R.id.open_dated);
            importantView = findViewById(R.id.open_important);
            eventDateView = findViewById(R.id.open_eventDateView);
            eventTimeView = findViewById(R.id.open_eventTimeView);
            dateTimeLayout = findViewById(R.id.open_dateTimeLinearLayout);
            venueLayout = findViewById(R.id.open_venue_linear_layout);
            venueView = findViewById(R.id.open_event_venue_tv);
            dateTypeView = findViewById(R.id.open_date_type);
            fullBodyView = findViewById(R.id.full_body_view);
            fullBodyTextView = findViewById(R.id.full_body_text);
            fullBodyTitleView = findViewById(R.id.full_body_title);
            senderNameView = findViewById(R.id.open_sender_name);
            designationView = findViewById(R.id.open_designation);
            dateVenueCard = findViewById(R.id.open_date_venue_card);
            channelsRecycler = findViewById(R.id.open_channels_rv);
            imagesRecycler = findViewById(R.id.open_images_rv);
            imagesDownloadCountView = findViewById(R.id.open_images_download_count);
            downloadButton = findViewById(R.id.open_download_button);
            transitionContainer = findViewById(R.id.open_notice_transition_container);

            //DESCRIPTION: decode intent into pushID
            if (intent.hasExtra("customAppUri")) {
                // Drops the first 12 characters of the customAppUri extra and keeps the rest as
                // pushId. RESULT_OK is set up front; populateViews and onBackPressed may change it
                // later.
                pushId = intent.getStringExtra("customAppUri").substring(12);
                openedExternally = true;
                setResult(RESULT_OK);
            } else if (intent.hasExtra("pushId")) {
                // When the caller also supplies title, body and sendingDate, these are shown at
                // once, before the cursor loads; populateViews later overwrites them with the
                // row's values.
                pushId = intent.getStringExtra("pushId");
                Log.e("Recieving", "intent with push");
                openedExternally = false;
                if (intent.hasExtra("title")) {
                    titleView.setText(intent.getStringExtra("title"));
                    if (intent.hasExtra("body")) {
                        bodyPreviewView.setText(intent.getStringExtra("body"));
                    }
                    datedView.setText(NoticeDatabaseUtils.formatDisplayDate(intent.getStringExtra("sendingDate"), false));
                }
            } else if (intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null && intent.getData().toString().length() > 37) {
                Log.e("Data Recieved:", intent.getData().toString());
                // The first 37 characters of the data URI are dropped. The remainder is used as
                // pushId. A shorter link holds no id and gets the error below.
                pushId = intent.getData().toString().substring(37);
                openedExternally = true;
            } else {
                // Any other intent ends the activity here; the return keeps the code below from
                // opening the database or starting services with a null pushId.
                Toast.makeText(this, "Push ID Error! Contact Developer for more", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            database = NoticeDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
            Log.e("onCrete Open", pushId);
            Handler handler = new Handler();
            // Asks NotificationHelperService to handle the "actionNMarkRead" action for this
            // pushId before the notice is loaded.
            Intent backIntent = new Intent(this, NotificationHelperService.class);
            backIntent.putExtra("pushId", pushId);
            backIntent.setAction("actionNMarkRead");
            startService(backIntent);
            // Posted to the main looper, so the load runs after onCreate returns. The order
            // matters: loadNotice sets noticeCursor and noticeFound, which populateViews and
            // loadImages need, and both return early when the row was not found. Afterwards the
            // row's n_id column is set to -1.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNotice(true);
                    populateViews();
                    loadImages();
                    NoticeDatabaseUtils.updateIntColumn(database, noticeCursor, pushId, "n_id", -1);
                }
            }, 1);
            Log.e("onCreate OpenNotice", " Handler Attached");
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu can be built before the posted load has run, so the row is loaded here without
        // starting an automatic download.
        if (noticeCursor == null) {
            loadNotice(false);
        }
        try {
            // The creator menu with the delete options appears only when the row exists, its
            // senderUid equals the stored USER-ID, and the title does not contain "deleted"; the
            // tombstone title written by deleteNotice contains that word. Any exception, such as a
            // null column, falls back to the plain menu.
            if (noticeCursor.moveToFirst() && noticeCursor.getString(
                    noticeCursor.getColumnIndex("senderUid"))
                    .equals(prefs.getString("USER-ID", ""))
                    && !noticeCursor.getString(noticeCursor.getColumnIndex("title")).contains("deleted")) {
                getMenuInflater().inflate(R.menu.menu_open_creater, menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_open_notice, menu);
            }
        } catch (Exception e) {
            e.printStackTrace();
            getMenuInflater().inflate(R.menu.menu_open_notice, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_share) {
            if (!noticeFound) {
                Toast.makeText(this, "Recipient may not be able to open this notice", Toast.LENGTH_LONG).show();
            }
            // The overlay is shown before shareNotice runs. Its visibility also acts as the "still
            // wanted" flag that the asynchronous link callback checks before opening the share
            // sheet.
            sharingOverlay.setVisibility(View.VISIBLE);
            shareNotice();
        } else if (id == android.R.id.home) {
            // onBackPressed may only close an overlay, so finish() follows and the Up button
            // always leaves the activity.
            onBackPressed();
            finish();
        } else if (id == R.id.menu_delete) {
            // Deletion is confirmed first; a confirmed delete overwrites the notice remotely and
            // then locally (see deleteNotice).
            new AlertDialog.Builder(this)
                    .setMessage("Are you sure you want to delete this notice?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteNotice(false);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).create().show();
        } else if (id == R.id.menu_delete_draft) {
            // The notice's fields are copied into draft preferences before deletion, so
            // CreateNoticeActivity can open with them. The key strings are written exactly as
            // shown, and any reader must use the same strings.
            new AlertDialog.Builder(this)
                    .setMessage("We'll delete this notice and copy it's contents to draft so that you can make changes.")
                    .setTitle("Delete and Move to draft?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor spEditor = prefs.edit();
                            spEditor.putString("draftTitle", NoticeDatabaseUtils.getStringColumn(noticeCursor, "title"));
                            spEditor.putString("draftBody", NoticeDatabaseUtils.getStringColumn(noticeCursor, "body"));
                            spEditor.putString("draftDesignations", NoticeDatabaseUtils.getStringColumn(noticeCursor, "senderDesignation"));
                            spEditor.putString("draftVenue", NoticeDatabaseUtils.getStringColumn(noticeCursor, "venue"));
                            spEditor.putString("darftChannels", NoticeDatabaseUtils.getStringColumn(noticeCursor, "channel"));
                            ArrayList<String> stringImageUris = new ArrayList<>();
                            if (imageUris != null) {
                                for (Uri uri : imageUris) {
                                    stringImageUris.add(uri.toString());
                                }
                            }
                            // The attachment URIs are stored as strings, using the same list
                            // encoding as channel lists.
                            spEditor.putString("darftImageUris", NoticeDatabaseUtils.encodeChannels(stringImageUris));
                            // commit() writes synchronously, so the draft is stored before
                            // deleteNotice later starts CreateNoticeActivity.
                            spEditor.commit();
                            deleteNotice(true);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).create().show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the remote notice at C-CODE/notices/sendingDate/pushId with a tombstone titled
     * "This notice was deleted", keeping channels, sendingDateTime and designation and putting in
     * the current user's id and name. Local columns change only after the remote write succeeds;
     * on failure the row is untouched and a toast asks the user to retry.
     */
    private void deleteNotice(final boolean toDraft) {
        Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT).show();
        final NoticeData notice = new NoticeData("This notice was deleted", null,
                NoticeDatabaseUtils.decodeChannels(noticeCursor.getString(noticeCursor.getColumnIndex("channel"))),
                null, 0, null, prefs.getString("USER-ID", ""),
                noticeCursor.getString(noticeCursor.getColumnIndex("sendingDateTime")),
                noticeCursor.getString(noticeCursor.getColumnIndex("senderDesignation")), prefs.getString("NAME", ""), -1, -1,
                0, -1);
        // The selected channel list becomes a map of name to true. selectedChannels is then nulled
        // so that only the map is serialized when the value is written.
        notice.channels = new HashMap<>();
        for (String s : notice.selectedChannels) {
            notice.channels.put(s, true);
        }
        notice.fullContents = 1;
        notice.selectedChannels = null;
        Log.e("json", new Gson().toJson(notice));
        DatabaseReference noticesReference = FirebaseDatabase.getInstance().getReference().child(prefs.getString("C-CODE", "")).child("notices");
        noticesReference.child(noticeCursor.getString(noticeCursor.getColumnIndex("sendingDate"))).child(noticeCursor.getString(noticeCursor.getColumnIndex("pushId"))).setValue(notice).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The local row is updated to match the tombstone. With urls and venue cleared,
                // later loads hide the attachment and venue sections, and the new title switches
                // the menu back to the plain one.
                NoticeDatabaseUtils.updateStringColumn(database, noticeCursor, pushId, "title", notice.title);
                NoticeDatabaseUtils.updateStringColumn(database, noticeCursor, pushId, "body", notice.body);
                NoticeDatabaseUtils.updateIntColumn(database, noticeCursor, pushId, "datePriority", notice.datePriority);
                NoticeDatabaseUtils.updateStringColumn(database, noticeCursor, pushId, "imageLocalLocations", notice.body);
                NoticeDatabaseUtils.updateStringColumn(database, noticeCursor, pushId, "urls", null);
                NoticeDatabaseUtils.updateStringColumn(database, noticeCursor, pushId, "venue", null);

                // A draft move opens CreateNoticeActivity only after the remote write has
                // succeeded; in both cases this activity then finishes.
                if (toDraft) {
                    Intent intent = new Intent(OpenNoticeActivity.this, CreateNoticeActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                Toast.makeText(OpenNoticeActivity.this, "Failed to delete notice. Please try again", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void addToCalendar() {
        // Begin and end come from startCalendar and endCalendar, which the picker dialogs may have
        // changed. The all-day flag comes from the switch, and the event title comes from the
        // cursor row.
        Intent calIntent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startCalendar.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endCalendar.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDayToggle.isChecked())
                .putExtra(CalendarContract.Events.TITLE, noticeCursor.getString(noticeCursor.getColumnIndex("title")));
        String description;
        if (hasBody) {
            description = noticeCursor.getString(noticeCursor.getColumnIndex("body"));
            // Bodies longer than 150 characters are cut. The loop counter equals the index of the
            // current character, so the cut lands on the first space after index 100, or at 121
            // characters if none comes first. Example: with the first such space at index 105, the
            // description is the first 105 characters plus " ...".
            if (description.length() > 150) {
                char[] chrArray = description.toCharArray();
                int whitespacePosition = 0;
                for (char anyChr : chrArray) {
                    if (whitespacePosition > 100 && anyChr == ' ' || whitespacePosition > 120) {
                        break;
                    }
                    whitespacePosition++;
                }
                description = description.substring(0, whitespacePosition) + " ...";
            }
            Log.e("Calender Add", "Body");
            // The sharing link exists only after a successful share (see shareNotice); when
            // present, it is appended so the calendar entry links back to the notice.
            String secureUrl = noticeCursor.getString(noticeCursor.getColumnIndex("sharingLink"));
            if (secureUrl != null) {
                description = description + "\nRead more at " + secureUrl;
            }
        } else {
            // With no body, the description is just the link line, or empty.
            String secureUrl = noticeCursor.getString(noticeCursor.getColumnIndex("sharingLink"));
            if (secureUrl != null) {
                description = "\nRead more at " + secureUrl;
            } else {
                description = "";
            }
        }
        calIntent.putExtra(CalendarContract.Events.DESCRIPTION, description);

        if (hasVenue) {
            calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION,
                    noticeCursor.getString(noticeCursor.getColumnIndex("venue")));
        }
        // If no app handles the insert intent, nothing happens and no message is shown.
        if (calIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(calIntent);
        }
    }

    /**
     * Reveals the in-page calendar form and hides the FAB; closeCalenderDialog and onBackPressed
     * reverse both.
     */
    public void openCalender(View view) {
        TransitionManager.beginDelayedTransition(baseContainer);
        calendarAddLayout.setVisibility(View.VISIBLE);
        fab.hide();
    }

    public void openCalenderOnDate(View view) {
        // Builds the calendar provider's "time/<millis>" view URI from alarmCalendar, which is the
        // event start or end chosen in populateViews.
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, alarmCalendar.getTimeInMillis());
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public void setAlarm(View view) {
        // Allowed only when the event is more than 16 minutes and less than 24 hours away.
        // Subtracting 15 minutes therefore still leaves the alarm at least a minute in the future.
        // Example: an 18:00 event opened at 14:00 gives an alarm at 17:45.
        if (alarmCalendar.getTimeInMillis() > Calendar.getInstance().getTimeInMillis() + 1000 * 60 * 16 &&
                alarmCalendar.getTimeInMillis() < (Calendar.getInstance().getTimeInMillis() + 1000 * 60 * 60 * 24)) {
            alarmCalendar.add(Calendar.MINUTE, -15);
            // Only the hour and minute are passed, so the clock app sets the next occurrence of
            // that time of day, which is why the 24-hour limit above matters.
            Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM)
                    .putExtra(AlarmClock.EXTRA_MESSAGE, noticeCursor.getString(noticeCursor.getColumnIndex("title")))
                    .putExtra(AlarmClock.EXTRA_HOUR, alarmCalendar.get(Calendar.HOUR_OF_DAY))
                    .putExtra(AlarmClock.EXTRA_MINUTES, alarmCalendar.get(Calendar.MINUTE));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
            // Restores alarmCalendar, so that calling this again, or openCalenderOnDate, sees the
            // real event time.
            alarmCalendar.add(Calendar.MINUTE, 15);
        }
    }

    public void closeAlarmHint(View view) {
        TransitionManager.beginDelayedTransition(baseContainer, new Slide());
        alarmHintView.setVisibility(View.GONE);
        shadowView.setVisibility(View.GONE);
    }

    public void closeFullBody(View view) {

        // Fades and slides the full-body panel out; the action bar hidden by readMore is shown
        // again 50 ms later in a second delayed transition.
        TransitionManager.beginDelayedTransition(baseContainer, new TransitionSet().addTransition(new Fade()).addTransition(new Slide()));
        fullBodyView.setVisibility(View.INVISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TransitionManager.beginDelayedTransition(baseContainer);
                getSupportActionBar().show();
            }
        }, 50);
    }

    public void readMore(View view) {
        // The panel is shown and its text made invisible before the transition starts, and the
        // text is made visible after it. The transition captures that change and fades the text
        // in. The action bar, shadow, alarm hint and FAB are hidden while the panel is open.
        fullBodyView.setVisibility(View.VISIBLE);
        fullBodyTextView.setVisibility(View.INVISIBLE);
        TransitionManager.beginDelayedTransition(baseContainer, new Fade());
        shadowView.setVisibility(View.GONE);
        getSupportActionBar().hide();
        alarmHintView.setVisibility(View.GONE);
        fullBodyTextView.setVisibility(View.VISIBLE);
        fab.hide();
    }

    public void loadNotice(boolean automaticallyDownload) {
        Log.e("Creating Cursor", pushId);
        if (noticeCursor != null)
            noticeCursor.close();
        // Always a fresh query of the single row with this pushId; callers that change a column
        // call this again to see the new value.
        noticeCursor = database.query(
                "noticesTable",
                null,
                "pushId == ?",
                new String[]{pushId},
                null,
                null,
                null);
        if (noticeCursor.moveToFirst()) {
            noticeFound = true;
            String downloadStatus = noticeCursor.getString(noticeCursor.getColumnIndex("imageLocalLocations"));
            // Auto-download runs only when no download was started yet, the preference allows it
            // (default true) and the caller asked for it. It can prompt for storage permission.
            if ((downloadStatus == null)
                    && ((prefs.getBoolean(getResources().getString(R.string.preferences_media_auto_download), true)) && (automaticallyDownload))) {
                startDownload(null);
            }
            // "D" means downloads are still queued, so the completion receiver is re-registered
            // and loadImages shows how many files remain.
            if (downloadStatus != null) {
                if (downloadStatus.equals("D")) {
                    IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    registerReceiver(downloadReceiver, downloadFilter);
                    loadImages();
                }
            }
            Log.e("Cursor created ", "" + noticeCursor.getCount());
        } else {
            // A missing row starts a forced notice sync and covers the screen with the progress
            // bar and overlay. syncReceiver reloads when NetworkSync broadcasts its result.
            noticeFound = false;
            Intent syncIntent = new Intent(this, NetworkSync.class);
            syncIntent.putExtra("forceSync", "");
            syncIntent.putExtra("action", "syncNotices");
            startService(syncIntent);
            Log.e("Launched Directly", "Notice not found");
            progressBar.setVisibility(View.VISIBLE);
            whiteOverlay.setVisibility(View.VISIBLE);
            fab.hide();
            registerSyncReceiver();
        }
    }

    void registerSyncReceiver() {
        // Registered once at a time, so one sync result is handled once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        // Receives both results this class waits for: "noticesUpdated" after a sync and
        // "networkStateDetermined" after the network check in startDownload.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("networkSync result"));
    }

    public void populateViews() {
        if (!noticeFound) {
            return;
        }
        // The row can vanish between loadNotice and this call. An externally opened notice then
        // reports RESULT_CANCELED; otherwise the result is left as it was.
        if (!noticeCursor.moveToPosition(0)) {
            if (openedExternally) {
                setResult(RESULT_CANCELED);
            }
            return;
        }
        setResult(RESULT_OK);
        TransitionManager.beginDelayedTransition(baseContainer, new Fade().setDuration(250));

        titleView.setText(noticeCursor.getString(noticeCursor.getColumnIndex("title")));
        calendarTitleInput.setText(noticeCursor.getString(noticeCursor.getColumnIndex("title")));
        // Only the notice's own sender sees the read count. It is one read of C-CODE/reads/pushId,
        // and the card appears when the read returns. The shown figure is the child count times
        // 2.7, truncated, so 10 children show 27. A cancelled read leaves the card hidden.
        if (NoticeDatabaseUtils.getStringColumn(noticeCursor, "senderUid").equals(prefs.getString("USER-ID", ""))) {
            FirebaseDatabase.getInstance().getReference().child(prefs.getString("C-CODE", "")).child("reads").child(pushId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    TransitionManager.beginDelayedTransition(baseContainer);
                    peopleReadView.setText("" + (int) (dataSnapshot.getChildrenCount() * 2.7));
                    peopleReadCard.setVisibility(View.VISIBLE);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        datedView.setText(NoticeDatabaseUtils.formatDisplayDate(
                noticeCursor.getString(noticeCursor.getColumnIndex("sendingDate")),
                false));

        if (noticeCursor.getString(noticeCursor.getColumnIndex("body")) != null) {
            bodyPreviewContainer.setVisibility(View.VISIBLE);
            bodyPreviewView.setText(noticeCursor.getString(noticeCursor.getColumnIndex("body")));
            // The full text stays GONE until readMore shows the panel.
            fullBodyTextView.setVisibility(View.GONE);
            fullBodyTextView.setText(noticeCursor.getString(noticeCursor.getColumnIndex("body")));
            // setMovementMethod runs before the cast below. With a movement method set, TextView
            // keeps its text as a Spannable, which the cast relies on, and URL spans become
            // tappable.
            fullBodyTextView.setMovementMethod(LinkMovementMethod.getInstance());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.e("Full Bode", fullBodyTextView.getText().toString());
            }
            Spannable spans = (Spannable) fullBodyTextView.getText();
            URLSpan[] urlSpans = spans.getSpans(0, spans.length(), URLSpan.class);
            // Each link gets an UnderlineSpan over the same range whose updateDrawState turns
            // underlining off, so links stay tappable but are drawn without an underline.
            for (URLSpan urlSpan : urlSpans) {
                spans.setSpan(new UnderlineSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                }, spans.getSpanStart(urlSpan), spans.getSpanEnd(urlSpan), 0);
            }
            hasBody = true;
        } else {
            // addToCalendar reads this flag to decide between a truncated body and a link-only
            // description.
            hasBody = false;
            readMoreView.setVisibility(View.GONE);
            bodyPreviewView.setVisibility(View.GONE);
            dividerBelowReadMore.setVisibility(View.GONE);
        }
        if (noticeCursor.getInt(noticeCursor.getColumnIndex("starred")) == 1) {
            importantView.setTextColor(getResources().getColor(R.color.colorAccent));
            starred = true;
        } else {
            importantView.setTextColor(getResources().getColor(R.color.colorLightGrey));
            starred = false;
        }
        // datePriority -1 means no date. A value of 0 takes the date from the startDateTime
        // column, and 1 takes it from endDateTime. Each branch parses the string into separate
        // Calendar objects so that shifting one by two hours leaves the others alone.
        if (noticeCursor.getInt(noticeCursor.getColumnIndex("datePriority")) != -1) {

            if (noticeCursor.getInt(noticeCursor.getColumnIndex("datePriority")) == 0) {
                startDateTime = noticeCursor.getString(noticeCursor.getColumnIndex("startDateTime"));
                eventDateView.setText(NoticeDatabaseUtils.formatDisplayDate(startDateTime, false));
                startCalendar = NoticeDatabaseUtils.parseDateTime(startDateTime);
                alarmCalendar = NoticeDatabaseUtils.parseDateTime(startDateTime);
                endCalendar = NoticeDatabaseUtils.parseDateTime(startDateTime);
                // Example: a start at 10:00 gives an end at 12:00 for the calendar form, and the
                // alarm reference stays at 10:00.
                endCalendar.add(Calendar.HOUR_OF_DAY, 2);
                if (startCalendar.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                    dateTypeView.setText("Starts");
                } else {
                    dateTypeView.setText("When");
                }
                // A countdown runs only when the start is in the future and less than 12,000,000
                // ms (200 minutes) away; each one-second tick replaces the time text.
                if (startCalendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis() + 12000000L &&
                        startCalendar.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                    new CountDownTimer(startCalendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis(), 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // The cast applies before the division. Countdowns here last at most a
                            // few hours, so the millisecond value fits an int. Example: 3,725,000
                            // ms left gives 3725 seconds, shown as "01:02:05".
                            int seconds = (int) millisUntilFinished / 1000;

                            final String time = String.format(Locale.getDefault(), "%02d:%02d:%02d", (seconds / 3600), ((seconds / 60) % 60), (seconds % 60));
                            eventTimeView.setText(time);
                        }

                        @Override
                        public void onFinish() {
                            // When the countdown ends, the label goes back to the event's time of
                            // day, or to the all-day styling.
                            showEventTime(startDateTime);
                        }
                    }.start();
                    logDebug("Setting Red");
                }
                // Compares yyyyMMdd strings. "Tomorrow" replaces the formatted date only for a
                // future start that falls on the next calendar day; other dates keep the formatted
                // text.
                if (NoticeDatabaseUtils.getDate(startCalendar).equals(NoticeDatabaseUtils.getDate(Calendar.getInstance()))) {
                    eventDateView.setText("Today");
                } else if (startCalendar.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                    if (isTomorrow(startCalendar)) {
                        eventDateView.setText("Tomorrow");
                    }
                }
            } else if (noticeCursor.getInt(noticeCursor.getColumnIndex("datePriority")) == 1) {
                // A notice with only an end: endCalendar and alarmCalendar take that instant, and
                // startCalendar is set two hours earlier for the calendar form. startDateTime
                // holds the end string from here on.
                startDateTime = noticeCursor.getString(noticeCursor.getColumnIndex("endDateTime"));
                eventDateView.setText(NoticeDatabaseUtils.formatDisplayDate(startDateTime, false));
                alarmCalendar = NoticeDatabaseUtils.parseDateTime(startDateTime);
                endCalendar = NoticeDatabaseUtils.parseDateTime(startDateTime);
                startCalendar = NoticeDatabaseUtils.parseDateTime(startDateTime);
                startCalendar.add(Calendar.HOUR_OF_DAY, -2);
                // Shows "Ended" once the current time reaches endCalendar. When that holds, the
                // 84,960,000 ms test in the second group holds as well. Otherwise it shows "Ends".
                if (Calendar.getInstance().getTimeInMillis() >= endCalendar.getTimeInMillis() &&
                        (!NoticeDatabaseUtils.formatDateTime(alarmCalendar).substring(8, 12).equals("0003") ||
                                Calendar.getInstance().getTimeInMillis() + 84960000L >= endCalendar.getTimeInMillis())) {
                    dateTypeView.setText("Ended");
                } else {
                    dateTypeView.setText("Ends");
                }
                // The countdown to the end starts within five hours before it (18,000,000 ms) and
                // only while the end is still ahead.
                if (Calendar.getInstance().getTimeInMillis() + 1000 * 3600 * 5 > endCalendar.getTimeInMillis() &&
                        Calendar.getInstance().getTimeInMillis() < endCalendar.getTimeInMillis()) {
                    new CountDownTimer(endCalendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis(), 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            int seconds = (int) millisUntilFinished / 1000;

                            final String time = String.format(Locale.getDefault(), "%02d:%02d:%02d", (seconds / 3600), ((seconds / 60) % 60), (seconds % 60));
                            eventTimeView.setText(time);
                        }

                        @Override
                        public void onFinish() {
                            showEventTime(startDateTime);
                        }
                    }.start();
                }
                if (NoticeDatabaseUtils.getDate(endCalendar).equals(NoticeDatabaseUtils.getDate(Calendar.getInstance()))) {
                    eventDateView.setText("Today");

                } else if (endCalendar.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                    if (isTomorrow(endCalendar)) {
                        eventDateView.setText("Tomorrow");
                    }
                }
            }
            hasDateTime = true;
            // Runs once for both branches and sets the time text or the all-day styling from the
            // chosen date-time string.
            showEventTime(startDateTime);

            dateTimeLayout.setVisibility(View.VISIBLE);
            dateVenueCard.setVisibility(View.VISIBLE);

            // Offered only after alarmCalendar has been set above; notices without a date never
            // reach it.
            offerAlarmSnackbar();
        } else {
            dateTimeLayout.setVisibility(View.GONE);
            hasDateTime = false;
        }

        // The form labels are filled whether or not the notice has a date, so they show either the
        // parsed times or the now and now-plus-two-hours defaults.
        datePicker1View.setText(NoticeDatabaseUtils.formatLongDate(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)));
        datePicker2View.setText(NoticeDatabaseUtils.formatLongDate(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH)));
        timePicker1View.setText(NoticeDatabaseUtils.formatTime(startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE)));
        timePicker2View.setText(NoticeDatabaseUtils.formatTime(endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE)));

        if (noticeCursor.getString(noticeCursor.getColumnIndex("venue")) != null) {

            dateVenueCard.setVisibility(View.VISIBLE);
            venueLayout.setVisibility(View.VISIBLE);
            venueView.setText(noticeCursor.getString(noticeCursor.getColumnIndex("venue")));
            hasVenue = true;
            // When the venue is the only entry in the card, its top margin is removed.
            if (!hasDateTime) {
                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) venueLayout.getLayoutParams();
                linearLayoutParams.topMargin = 0;
                venueLayout.setLayoutParams(linearLayoutParams);
            }
            venueView.setSelected(true);
        } else {
            hasVenue = false;
            venueLayout.setVisibility(View.GONE);
        }

        channelsRecycler.setVisibility(View.VISIBLE);

        // The channel list is decoded from the row; its order gives the adapter positions that
        // onChannelSelected indexes.
        channelNames = NoticeDatabaseUtils.decodeChannels(noticeCursor.getString(
                noticeCursor.getColumnIndex("channel")));
        channelAdapter = new ChannelAdapter(this, channelNames);
        LinearLayoutManager channelLayoutManager = new LinearLayoutManager(this);
        channelLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        channelsRecycler.setHasFixedSize(true);
        channelsRecycler.setLayoutManager(channelLayoutManager);
        channelsRecycler.setAdapter(channelAdapter);


        senderNameView.setText(noticeCursor.getString(noticeCursor.getColumnIndex("senderName")));
        senderNameView.setVisibility(View.VISIBLE);
        designationView.setText(noticeCursor.getString(noticeCursor.getColumnIndex("senderDesignation")));
        designationView.setVisibility(View.VISIBLE);
    }

    void offerAlarmSnackbar() {
        // The FAB is shown while the reference time is still ahead; closeCalenderDialog and
        // readMore hide or show it later.
        if (alarmCalendar != null) {
            if (alarmCalendar.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                fab.setVisibility(View.VISIBLE);
            }
        }
        // Uses the same 16-minute to 24-hour window as setAlarm and skips date-times whose
        // characters 8–11 are "0003", the value showEventTime treats as all-day.
        if (alarmCalendar != null && alarmCalendar.getTimeInMillis() >
                Calendar.getInstance().getTimeInMillis() + 1000 * 60 * 16 &&
                alarmCalendar.getTimeInMillis() < (Calendar.getInstance().getTimeInMillis() + 1000 * 60 * 60 * 24) &&
                !NoticeDatabaseUtils.formatDateTime(alarmCalendar).substring(8, 12).equals("0003")) {
            // alarmAsked counts prompts. Each showing stores count+1, and tapping YES stores the
            // count read before the prompt plus 2. Example: 0 becomes 1 when shown and 2 on YES,
            // so a tapped prompt uses up two of the three showings.
            int askedTimes = noticeCursor.getInt(noticeCursor.getColumnIndex("alarmAsked"));
            if (askedTimes < 3) {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.open_notice_base_container), "Set alarm for this event?", Snackbar.LENGTH_LONG);
                final int currentTimesAsked = askedTimes;
                snackbar.setAction("YES", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setAlarm(null);
                        NoticeDatabaseUtils.updateIntColumn(database, noticeCursor, pushId, "alarmAsked", currentTimesAsked + 2);
                    }
                }).show();
                NoticeDatabaseUtils.updateIntColumn(database, noticeCursor, pushId, "alarmAsked", askedTimes + 1);
            }
        }
    }

    @Override
    public boolean onChannelSelected(int adapterPosition) {
        // Opens the list of notices for the tapped channel; the position indexes channelNames from
        // the latest populateViews.
        Intent channelNoticesIntent = new Intent(this, NoticesListActivity.class);
        channelNoticesIntent.putExtra("channel", channelNames.get(adapterPosition));
        startActivity(channelNoticesIntent);
        return true;
    }

    /**
     * Compares yyyyMMdd dates, so a day at the end of a month or year is found as well.
     */
    static boolean isTomorrow(Calendar day) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        return NoticeDatabaseUtils.getDate(tomorrow).equals(NoticeDatabaseUtils.getDate(day));
    }

    void showEventTime(String dateTime) {
        // Needs a string of at least 12 characters. When characters 8–11 are not "0003", the time
        // of day is shown. Otherwise the card is recoloured, the time is hidden, isAllDayEnd is
        // set, and the all-day switch is flipped by allDaySwitchReverse, which toggles rather than
        // sets, so the outcome depends on the switch's state beforehand.
        if (!dateTime.substring(8, 12).equals("0003")) {
            eventTimeView.setText(NoticeDatabaseUtils.formatTimeOfDateTime(dateTime));
            isAllDayEnd = false;
        } else {
            dateVenueCard.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
            allDaySwitchReverse(null);
            eventTimeView.setVisibility(View.INVISIBLE);
            isAllDayEnd = true;
        }
    }

    void showDownloadOverlay() {
        Log.e("Images", "Show Downloads Overlay");
        // Shows the attachment card with the download button and hides the image list; callers
        // then set the message and may hide the button again.
        imagesDownloadCard.setVisibility(View.VISIBLE);
        imagesRecycler.setVisibility(View.GONE);
        downloadButton.setVisibility(View.VISIBLE);
    }

    public void loadImages() {
        if (!noticeFound) {
            return;
        }
        // A null "urls" column means the notice has no attachments, including after deleteNotice
        // cleared it.
        if (noticeCursor.getString(noticeCursor.getColumnIndex("urls")) == null) {
            imagesDownloadCard.setVisibility(View.GONE);
            imagesRecycler.setVisibility(View.GONE);
            Log.e("Images", "None Attached");
            return;
        }
        imagesDownloadCard.setVisibility(View.VISIBLE);
        int totalFileCount = NoticeDatabaseUtils.decodeChannels(noticeCursor.getString(noticeCursor.getColumnIndex("urls"))).size();
        String localLocations = noticeCursor.getString(noticeCursor.getColumnIndex("imageLocalLocations"));
        // No download has been started for this row, so the user is offered the download together
        // with the attachment count.
        if (localLocations == null) {
            showDownloadOverlay();
            String text = "This notice contains " + countImageUrls() + " attachments.";
            imagesDownloadCountView.setText(text);
            Log.e("Images", "Not Downloaded");
            return;
        }
        imageUris = new ArrayList<Uri>();
        int count = countImageUrls();
        logDebug(count + " are total images");
        if (count < 1) return;
        // countDownloadedImages also rebuilds imageUris. step is the number of files still
        // missing: with 3 URLs and 1 file on disk, step is 2.
        int step = count - countDownloadedImages();
        Log.e("loadImages()", step + "");
        if ((step) != 0) {
            // "D": downloads are queued, so only the remaining count is shown. "AD" with files
            // missing: the files were removed from storage, so the download button stays visible
            // for a new download.
            if (noticeCursor.getString(noticeCursor.getColumnIndex("imageLocalLocations")).equals("D")) {
                showDownloadOverlay();
                downloadButton.setVisibility(View.GONE);
                String text = "Your attachments will appear here when " + step + " files have finished downloading.";
                imagesDownloadCountView.setText(text);
            } else if (noticeCursor.getString(noticeCursor.getColumnIndex("imageLocalLocations")).equals("AD")) {
                showDownloadOverlay();
                imagesDownloadCountView.setText("Downloaded attachments were deleted from phone memory. You can again download these attachments.");
            } else {
                logDebug("This shouldn't happen ideally");
            }
        } else {
            imagesRecycler.setVisibility(View.INVISIBLE);
            imagesRecycler.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            ViewGroup.LayoutParams params = imagesRecycler.getLayoutParams();
            // A single image keeps its natural height; several images share the fixed row height
            // from the dimension resource.
            if (imageUris.size() == 1) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                params.height = Math.round(getResources().getDimension(R.dimen.images_recycler_view_height)); // int in pixels
            }
            imagesRecycler.setLayoutParams(params);
            imagesRecycler.setLayoutManager(layoutManager);

            ImageAdapter imageAdapter = new ImageAdapter(Glide.with(this), imageUris, false, this);
            imagesRecycler.setAdapter(imageAdapter);
            imagesRecycler.setVisibility(View.VISIBLE);
            Log.e("Images", "Displaying images");
            imagesDownloadCard.setVisibility(View.GONE);
            // "AD" is written before the reload. loadNotice calls loadImages again when it sees
            // "D", so the status has to change first.
            NoticeDatabaseUtils.updateStringColumn(database, noticeCursor, pushId, "imageLocalLocations", "AD");
            loadNotice(false);
        }
    }

    public void toggleImportant(View view) {
        if (!noticeFound) {
            return;
        }
        // Only starred is written, so columns updated since the cursor was read keep their new
        // values. The cursor is not re-read, so the starred field, not the cursor, decides the
        // next toggle.
        String pushId = noticeCursor.getString(noticeCursor.getColumnIndex("pushId"));
        ContentValues contentValues = new ContentValues();

        if (!starred) {
            starred = true;
            importantView.setTextColor(getResources().getColor(R.color.colorAccent));
            contentValues.put("starred", 1);
        } else {
            starred = false;
            importantView.setTextColor(getResources().getColor(R.color.colorLightGrey));
            contentValues.put("starred", 0);
        }
        database.update("noticesTable", contentValues,
                "pushId = ?", new String[]{pushId});
    }

    public void startDownload(View view) {
        // Without URLs there is nothing to fetch, for both the button and the automatic start from
        // loadNotice.
        if (noticeCursor.getString(noticeCursor.getColumnIndex("urls")) == null)
            return;
        // Without the storage permission, the request is made and onRequestPermissionsResult
        // continues with startImageDownloads and createNoMediaFile. That path does not repeat the
        // network check or the remote counter below.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "This permission allows us to save images on this device", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSION);
        } else {
            // The network check runs alongside the downloads. Its result comes back through
            // syncReceiver, which only warns when the device is offline.
            Intent networkScannerIntent = new Intent(this, NetworkSync.class);
            networkScannerIntent.putExtra("action", "actionGetCurrentNetwork");
            startService(networkScannerIntent);
            registerSyncReceiver();
            incrementDownloadCount();
            startImageDownloads();
        }
    }

    int countImageUrls() {
        // Re-decodes the "urls" column on every call and replaces imageUrls as a side effect.
        imageUrls = NoticeDatabaseUtils.decodeChannels(noticeCursor.getString(noticeCursor.getColumnIndex("urls")));
        return imageUrls.size();
    }

    void incrementDownloadCount() {
        boolean spLimitSet = prefs.getBoolean(SP_LIMIT_BREACHED_KEY, false);
        // Adds this notice's attachment count to users/USER-ID/downloads in a transaction; a
        // missing value starts at the count. Firebase may run doTransaction more than once when
        // the value changes concurrently, so the handler computes only from its input.
        FirebaseDatabase.getInstance().getReference().child("users").child(
                prefs.getString("USER-ID", ""))
                .child("downloads").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer currentValue = mutableData.getValue(Integer.class);
                if (currentValue == null) {
                    mutableData.setValue(countImageUrls());
                } else {
                    mutableData.setValue(currentValue + countImageUrls());
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                int counts = 0;
                try {
                    // A missing value throws while unboxing; it is caught, so counts stays 0 and
                    // is only logged.
                    counts = dataSnapshot.getValue(Integer.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("Downloades", counts + "");
                Log.d("Transaction", "postTransaction:onComplete:" + databaseError);
            }
        });
    }

    public void startImageDownloads() {
        imageUrls = NoticeDatabaseUtils.decodeChannels(noticeCursor.getString(noticeCursor.getColumnIndex("urls")));
        IntentFilter downloadFilter;
        downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The completion receiver is registered before any request is enqueued, so early
        // completions are not missed.
        registerReceiver(downloadReceiver, downloadFilter);
        pendingDownloads = 0;
        TransitionManager.beginDelayedTransition(baseContainer);
        imagesDownloadCountView.setText("Your attachment(s) will appear here once they have finished downloading.");
        downloadButton.setVisibility(View.GONE);
        // Creates the marker file before the first file is written into the folder.
        createNoMediaFile();
        for (int i = 0; i < imageUrls.size(); i++) {
            File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Notice Board/Images/" +
                    noticeCursor.getString(noticeCursor.getColumnIndex("sendingDate")));
            // If the folder cannot be created, the loop stops with a message; requests enqueued
            // before this point stay queued, and imageLocalLocations is left unchanged.
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    Toast.makeText(this, "Failed to create directory", Toast.LENGTH_SHORT).show();
                    imagesDownloadCountView.setText("Failed to create folder in your device's internal storage. Restarting the device may fix this.");
                    return;
                }
            }
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(imageUrls.get(i));
            // The file name is characters 6–15 of pushId plus "_image", the 1-based index and
            // ".jpg", so the first URL becomes "<chars>_image1.jpg". countDownloadedImages
            // rebuilds exactly this path, so both must change together.
            String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Notice Board/Images/" +
                    noticeCursor.getString(noticeCursor.getColumnIndex("sendingDate"))
                    + "/" + noticeCursor.getString(noticeCursor.getColumnIndex("pushId")).substring(6, 16) + "_image" + (i + 1) + ".jpg";
            // Files already on disk are skipped, so repeating a download only fetches what is
            // missing.
            if (!new File(folderPath).exists()) {
                pendingDownloads++;
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // The destination is the same folder and name relative to public external storage,
                // which is where countDownloadedImages looks.
                request.setTitle("Insti Notices").setDescription("Downloading attachment").
                        setDestinationInExternalPublicDir("/Notice Board/Images/" +
                                        noticeCursor.getString(noticeCursor.getColumnIndex("sendingDate")) + "/",
                                noticeCursor.getString(noticeCursor.getColumnIndex("pushId")).substring(6, 16) + "_image" + (i + 1) + ".jpg");
                downloadManager.enqueue(request);
            }
        }
        // With nothing enqueued, the status goes straight to "AD" and the images are shown.
        // Otherwise "D" is stored, and loadNotice's "D" branch shows the remaining count.
        if (pendingDownloads == 0) {
            Log.e("Download Helper", "All downloaded");
            NoticeDatabaseUtils.updateStringColumn(database, noticeCursor, pushId, "imageLocalLocations", "AD");
            loadNotice(false);
            loadImages();
        } else {
            NoticeDatabaseUtils.updateStringColumn(database, noticeCursor, pushId, "imageLocalLocations", "D");
            loadNotice(false);
        }
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The download id is not matched against any request. Progress is judged only by
            // recounting the files on disk.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            int urlCount = countImageUrls();
            int downloadCount = countDownloadedImages();
            // When every URL has a file, the status becomes "AD" and the receiver unregisters
            // itself, then the row is reloaded and the images are shown.
            if (urlCount == downloadCount) {
                Toast.makeText(context, "All downloads finished", Toast.LENGTH_SHORT).show();
                NoticeDatabaseUtils.updateStringColumn(database, noticeCursor, pushId, "imageLocalLocations", "AD");
                unregisterReceiver(downloadReceiver);
                loadNotice(false);
                if (!noticeCursor.moveToPosition(0)) {
                    return;
                }
                TransitionManager.beginDelayedTransition(baseContainer);
                loadImages();
            } else {
                // When files are still missing, the message is updated only while the status is
                // "D". Example: 3 URLs with 1 file give "2 files".
                if (noticeCursor.getString(noticeCursor.getColumnIndex("imageLocalLocations")).equals("D")) {
                    int steps = urlCount - downloadCount;
                    String text = "Your attachments will appear here when " + steps + " files have finished downloading.";
                    imagesDownloadCountView.setText(text);
                    logDebug(steps + " remaining recieved broadcast");
                } else {
                    logDebug("This wasn't supposed to happen/shayad kuch aur download hua ho");
                }
            }
            if (downloadId == -1) {
                Toast.makeText(context, "Something unexpected happened", Toast.LENGTH_SHORT).show();
            }
        }
    };
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("NoticeUpdated", "Result Recieved");
            if (intent.hasExtra("result")) {
                // After a sync, the row is looked up again with automatic download allowed. If it
                // is found, the overlay is removed and the notice filled in; if not, the progress
                // bar stays and the error text appears.
                if (intent.getStringExtra("result").equals("noticesUpdated")) {
                    progressBar.setVisibility(View.GONE);
                    loadNotice(true);
                    Log.e("Notices Updated", "Result updated");
                    if (noticeCursor.moveToFirst()) {
                        fab.show();
                        whiteOverlay.setVisibility(View.INVISIBLE);
                        populateViews();
                        loadImages();
                    } else {
                        Log.e("Notices Updated", "Notice not found");
                        progressBar.setVisibility(View.VISIBLE);
                        errorTextView.setVisibility(View.VISIBLE);
                    }
                } else if (intent.getStringExtra("result")
                        .equals("networkStateDetermined")) {
                    // "networkConnectivity" defaults to true, so the offline warning needs
                    // NetworkSync to have stored false.
                    if (!prefs.getBoolean("networkConnectivity", true)) {
                        Toast.makeText(context, "Downloads will automatically resume the next time your device is online", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws when the receiver is not registered, for example when no
        // download was started, hence the catch. LocalBroadcastManager ignores receivers it does
        // not know.
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String downloadStatus = null;
        try {
            // On the first resume the posted load has not run yet, so noticeFound is false and the
            // cursor is not touched.
            if (noticeFound) {
                downloadStatus = noticeCursor.getString(noticeCursor.getColumnIndex("imageLocalLocations"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Completions that arrived while paused were not received. Re-registering and calling
        // loadImages recounts the files on disk instead.
        if (downloadStatus != null) {
            Log.e("Resuming", downloadStatus);
            if (downloadStatus.equals("D")) {
                IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                registerReceiver(downloadReceiver, downloadFilter);
                loadImages();
            }
        }
    }

    int countDownloadedImages() {
        // Counts the attachments present on disk in URL order and collects their file URIs. A gap
        // leaves later URIs at lower positions than their URL indices.
        imageUris = new ArrayList<Uri>();
        int count = 0;
        for (int i = 0; i < countImageUrls(); i++) {
            String path = Environment.getExternalStorageDirectory().getPath() + "/Notice Board/Images/" +
                    noticeCursor.getString(noticeCursor.getColumnIndex("sendingDate")) + "/"
                    + noticeCursor.getString(noticeCursor.getColumnIndex("pushId")).substring(6, 16) + "_image" + (i + 1) + ".jpg";
            File fileCheck = new File(path);
            if (fileCheck.exists()) {
                count += 1;
                imageUris.add(Uri.fromFile(fileCheck));
            }
        }
        logDebug("DownloadFilesCount was asked: " + count);
        return count;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION: {
                // Continues with startImageDownloads, which also creates the marker file, and then
                // calls createNoMediaFile again; a second call finds the file already there.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Thank you for granting permission", Toast.LENGTH_LONG).show();
                    startImageDownloads();
                    createNoMediaFile();
                } else {
                    Toast.makeText(this, "Images will not be downloaded without storage permissions", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case REQUEST_CALENDAR_PERMISSION: {
                // On a granted calendar permission, the calendar insert is started.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addToCalendar();
                } else {
                    Toast.makeText(this, "Permission to connect to Calender denied. Event will not be added to your calender", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onImageClicked(int position) {
        Intent intent = new Intent(this, DisplayImagesActivity.class);
        ArrayList<String> urisStrings = new ArrayList<String>();
        // The position is an index into imageUris, the files found on disk, and is sent together
        // with the full encoded list.
        for (Uri uri : imageUris) {
            urisStrings.add(uri.toString());
        }
        Log.e("Click", NoticeDatabaseUtils.encodeChannels(urisStrings));
        intent.putExtra("uris", NoticeDatabaseUtils.encodeChannels(urisStrings));
        intent.putExtra("pos", position);
        startActivity(intent);
    }

    @Override
    public void onScanClicked(int imagePosition) {

    }

    @Override
    public void onRemoveClicked(int position) {

    }

    public void openSenderNotices(View view) {
        // Opens the notice list filtered by this notice's sender name and uid.
        Intent userIntent = new Intent(this, NoticesListActivity.class);
        userIntent.putExtra("senderName", noticeCursor.getString(noticeCursor.getColumnIndex("senderName")));
        userIntent.putExtra("senderId", noticeCursor.getString(noticeCursor.getColumnIndex("senderUid")));
        startActivity(userIntent);
    }

    @Override
    public void onBackPressed() {
        // Each press closes one layer, in this order: full body, calendar form, sharing overlay.
        // The activity ends only when none of them is visible.
        if (fullBodyView.getVisibility() == View.VISIBLE) {
            closeFullBody(fullBodyView);
        } else if (calendarAddLayout.getVisibility() == View.VISIBLE) {
            closeCalenderDialog(null);
        } else if (sharingOverlay.getVisibility() == View.VISIBLE) {
            sharingOverlay.setVisibility(View.GONE);
        } else {
            // An unfinished read-count update is cancelled before the activity closes.
            if (markReadTask != null) {
                if (!markReadTask.isCancelled()) {
                    markReadTask.cancel(true);
                }
            }
            supportFinishAfterTransition();
        }
        // Runs even when only an overlay was closed, so an externally opened notice reports
        // RESULT_CANCELED from then on.
        if (openedExternally) {
            setResult(RESULT_CANCELED);
        }
    }

    void logDebug(String message) {
        Log.e("Open Notice Activity", message);
    }

    /**
     * Waits 500 ms, skips the write when cancelled meanwhile, and otherwise stores reads = the
     * passed value + 1 for the activity's pushId. The activity field must be set before execute,
     * since both callbacks dereference it.
     */
    public class MarkReadTask extends AsyncTask<Integer, Void, Integer> {
        OpenNoticeActivity activity;

        @Override
        protected Integer doInBackground(Integer... currentReads) {
            try {
                Thread.sleep(500 /*ms*/);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isCancelled()) {
                return null;
            }
            // Only reads is written, so the row's other columns keep what was stored since.
            ContentValues contentValues = new ContentValues();
            contentValues.put("reads", currentReads[0] + 1);
            activity.database.update("noticesTable", contentValues, "pushId = ?", new String[]{activity.pushId});
            activity.logDebug("Read Updated");
            return null;
        }

        @Override
        protected void onPostExecute(Integer currentReads) {
            super.onPostExecute(currentReads);
            // Cancels the activity's reference to this task after it has finished.
            activity.markReadTask.cancel(true);
        }
    }

    void createNoMediaFile() {
        // A ".nomedia" file in the root folder tells the Android media scanner to leave the
        // downloaded images out of galleries. createNewFile returns false without throwing when
        // the file exists, so repeated calls cause no harm.
        File noMediaFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Notice Board/" + ".nomedia");
        try {
            Log.e(".NoMedia", "File creating!");
            noMediaFile.getParentFile().mkdirs();
            noMediaFile.createNewFile();
            Log.e(".NoMedia", "File created!");
        } catch (IOException e) {
            e.printStackTrace();
            // If the file cannot be created, the hide-images preference is set to false.
            prefs.edit().putBoolean(getResources().getString(R.string.preferences_hide_images), false).apply();
        }
    }

    public void datePicker1(View view) {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // set(year, month, day) keeps the hour and minute already chosen. The month is
                // 0-based, as DatePicker and Calendar both use it, which matches what
                // formatLongDate receives in populateViews.
                startCalendar.set(year, month, day);
                datePicker1View.setText(NoticeDatabaseUtils.formatLongDate(year, month, day));
            }
        }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void timePicker1(View view) {
        // The dialog opens on the current start time in 12-hour mode and changes only the hour and
        // minute.
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int min) {
                startCalendar.set(Calendar.HOUR_OF_DAY, hour);
                startCalendar.set(Calendar.MINUTE, min);
                timePicker1View.setText(NoticeDatabaseUtils.formatTime(hour, min));
            }
        }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), false).show();
    }

    public void allDaySwitchReverse(View view) {
        // Flips the switch itself and keeps the two time fields in step with the new state;
        // showEventTime calls it for all-day notices.
        if (allDayToggle.isChecked()) {
            allDayToggle.setChecked(false);
            timePicker1View.setVisibility(View.VISIBLE);
            timePicker2View.setVisibility(View.VISIBLE);
        } else {
            allDayToggle.setChecked(true);
            timePicker1View.setVisibility(View.INVISIBLE);
            timePicker2View.setVisibility(View.INVISIBLE);
        }
    }

    public void allDaySwitch(View view) {
        // Does not change the switch; it only syncs the time fields to its current state.
        if (allDayToggle.isChecked()) {
            timePicker1View.setVisibility(View.INVISIBLE);
            timePicker2View.setVisibility(View.INVISIBLE);
        } else {
            timePicker1View.setVisibility(View.VISIBLE);
            timePicker2View.setVisibility(View.VISIBLE);
        }
    }

    public void datePicker2(View view) {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Same as datePicker1, but for the end of the calendar form; nothing here compares
                // it with the start.
                endCalendar.set(year, month, day);
                datePicker2View.setText(NoticeDatabaseUtils.formatLongDate(year, month, day));
            }
        }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void timePicker2(View view) {
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int min) {
                endCalendar.set(Calendar.HOUR_OF_DAY, hour);
                endCalendar.set(Calendar.MINUTE, min);
                timePicker2View.setText(NoticeDatabaseUtils.formatTime(hour, min));
            }
        }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), false).show();
    }

    public void closeCalenderDialog(View view) {
        TransitionManager.beginDelayedTransition(baseContainer);
        // Set to INVISIBLE rather than GONE; onBackPressed tests for VISIBLE, so this still counts
        // as closed. Any view in the window works as the token for hiding the keyboard, so the
        // FAB's is used.
        calendarAddLayout.setVisibility(View.INVISIBLE);
        hideKeyBoard(fab);
        fab.show();
    }

    public void hideKeyBoard(View view) {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any failure, such as a missing input service, is only logged.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The View parameter gives addToCalendar the signature a layout click handler needs.
     */
    public void addToCalender(View view) {
        addToCalendar();
    }

    public void openMaps(View view) {
        final String venue = noticeCursor.getString(noticeCursor.getColumnIndex("venue"));

        // A venue that fully matches a web URL is opened directly, without the confirmation
        // dialog.
        if (Patterns.WEB_URL.matcher(venue).matches()) {
            Intent mapsIntent = new Intent(Intent.ACTION_VIEW);
            mapsIntent.setData(Uri.parse(venue));
            if (mapsIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapsIntent);
            }
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog mapAlertDialog = builder.setMessage("Find this place on Maps?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String venue = noticeCursor.getString(noticeCursor.getColumnIndex("venue"));


                        // Builds a geo URI such as geo:0,0?q=Main%20Hall, with the query encoded
                        // by Uri.Builder. When no app handles it, openMapsUrl falls back to a web
                        // search for the same text.
                        Uri.Builder uriBuilder = new Uri.Builder();
                        uriBuilder.scheme("geo")
                                .path("0,0")
                                .appendQueryParameter("q", venue);
                        Uri uri = uriBuilder.build();
                        Log.e("Maps", uri.toString());
                        Intent mapsIntent = new Intent(Intent.ACTION_VIEW);
                        mapsIntent.setData(uri);
                        if (mapsIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(mapsIntent);
                        } else {
                            openMapsUrl(venue);
                        }
                    }
                }).create();
        mapAlertDialog.show();
    }

    void openMapsUrl(String query) {
        Uri.Builder uriBuilder = new Uri.Builder();
        // Opens a Google Maps web search for the query, using api=1, in any app that handles the
        // link.
        uriBuilder.scheme("https")
                .authority("www.google.com")
                .path("maps/search/")
                .appendQueryParameter("api", "1")
                .appendQueryParameter("query", query);
        Uri uri = uriBuilder.build();
        Log.e("Maps", uri.toString());
        Intent mapsIntent = new Intent(Intent.ACTION_VIEW);
        mapsIntent.setData(uri);
        if (mapsIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapsIntent);
        }
    }

    public void shareNotice() {
        // A link stored by an earlier share is reused without a network call or a new link.
        if (noticeCursor.getString(noticeCursor.getColumnIndex("sharingLink")) != null) {
            shareLink(noticeCursor.getString(noticeCursor.getColumnIndex("sharingLink")));
            sharingOverlay.setVisibility(View.GONE);
            return;
        }
        // Creating a new link needs the network, so the overlay is closed and the user told when
        // offline.
        if (!NetworkSync.isNetworkAvailable(this)) {
            Toast.makeText(this, "There's no internet connection", Toast.LENGTH_SHORT).show();
            sharingOverlay.setVisibility(View.GONE);
            return;
        }
        // Builds a short Firebase Dynamic Link for this pushId, with Android parameters, a minimum
        // app version of 24 and a store fallback. The activity-scoped listener is removed when the
        // activity stops.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("https://app.campusboard.example/?notice=" + pushId))
                .setDomainUriPrefix("https://links.campusboard.example")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder("com.mellezo.board")
                                .setMinimumVersion(24)
                                .setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.mellezo.board"))
                                .build())
                .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                .addOnCompleteListener(this, new OnCompleteListener<ShortDynamicLink>() {
                            @Override
                            public void onComplete(Task<ShortDynamicLink> task) {
                                if (task.isSuccessful()) {
                                    Uri shortLink = task.getResult().getShortLink();
                                    // Shares only if the overlay is still visible; a back press
                                    // that closed the overlay cancels the share but still keeps
                                    // the link.
                                    if (sharingOverlay.getVisibility() == View.VISIBLE) {
                                        shareLink(shortLink.toString());
                                    }
                                    // The link is stored in the row, so later shares reuse it and
                                    // addToCalendar can add it to the event description.
                                    NoticeDatabaseUtils.updateStringColumn(database, noticeCursor, pushId, "sharingLink", shortLink.toString());
                                } else {
                                    Log.e("FALIURE", task.getException() + "");
                                    Toast.makeText(OpenNoticeActivity.this, "Failed to create a secure share link", Toast.LENGTH_SHORT).show();
                                }
                                sharingOverlay.setVisibility(View.GONE);
                            }
                        }
                );
    }

    void shareLink(String link) {
        // Sends the link as plain text through the system chooser, so the user picks the app.
        String smallContent = "Check out this notice: \n\n" + link + "\n\nSent using SECURE SHARE,\nInsti Notices App";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, smallContent);
        startActivity(Intent.createChooser(intent, "Share via"));
    }
}
