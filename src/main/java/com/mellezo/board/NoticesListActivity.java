package com.mellezo.board;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A list of notices: the ranked ExpressLane feed ("richCategory" ExpressLane), the course channels'
 * notices ("richCategory" Course Updates), one channel's ("channel") or one sender's ("senderId").
 */
public class NoticesListActivity extends AppCompatActivity implements NoticeCursorAdapter.OnNoticeActionListener {

    /** The feedback form that ViewContentActivity keeps back navigation out of. */
    public static final String FEEDBACK_URL = "https://docs.google.com/forms/d/e/FORM_ID/viewform?usp=sf_link";

    SharedPreferences prefs;
    SQLiteDatabase database;
    Cursor noticeCursor;
    NoticeCursorAdapter adapter;
    String selection, orderBy = "sendingDateTime DESC";
    String[] selectionArgs;

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            if ("firstSyncFailed".equals(result)) {
                Toast.makeText(context, "Could not fetch your notices. Check your connection", Toast.LENGTH_LONG).show();
            } else if ("noticesUpdated".equals(result) || "unreadCountUpdated".equals(result)
                    || "ranksGenerated".equals(result) || "firstSyncCompleted".equals(result)) {
                // New notices are ranked; "ranksGenerated" then refreshes the list again.
                if ("noticesUpdated".equals(result) || "firstSyncCompleted".equals(result))
                    startService(new Intent(context, NoticRankAIService.class).setAction("actionCreateRanks"));
                adapter.swapCursor(queryNotices());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notices_list);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        database = NoticeDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();

        Intent intent = getIntent();
        if (intent.hasExtra("channel")) {
            String channel = intent.getStringExtra("channel");
            setTitle(channel);
            selection = "instr(channel, ?) > 0";
            selectionArgs = new String[]{"&!&" + channel + "&!&"};
            prefs.edit().putInt("unread" + channel, 0).apply();
        } else if (intent.hasExtra("senderId")) {
            setTitle(intent.getStringExtra("senderName"));
            selection = "senderUid = ?";
            selectionArgs = new String[]{intent.getStringExtra("senderId")};
        } else if ("Course Updates".equals(intent.getStringExtra("richCategory"))) {
            setTitle("Course Updates");
            ArrayList<String> courses = NoticeDatabaseUtils.decodeChannels(prefs.getString("courseChannels", ""));
            StringBuilder where = new StringBuilder("0");
            selectionArgs = new String[courses.size()];
            for (int i = 0; i < courses.size(); i++) {
                where.append(" OR instr(channel, ?) > 0");
                selectionArgs[i] = "&!&" + courses.get(i) + "&!&";
            }
            selection = where.toString();
        } else {
            // The ranking gives 0 to unsubscribed and -1 to deleted notices.
            setTitle("ExpressLane");
            selection = "rank > 0";
            orderBy = "rank DESC, sendingDateTime DESC";
        }

        adapter = new NoticeCursorAdapter(queryNotices(), this);
        RecyclerView recyclerView = findViewById(R.id.notices_list_rv);
        recyclerView.setAdapter(adapter);

        Intent syncIntent = new Intent(this, NetworkSync.class);
        syncIntent.putExtra("action", "syncNotices");
        startService(syncIntent);
        Calendar lastRanking = Calendar.getInstance();
        lastRanking.setTimeInMillis(prefs.getLong("lastDayRankCreation", 0));
        if (!NoticeDatabaseUtils.getDate(lastRanking).equals(NoticeDatabaseUtils.currentDate())) {
            startService(new Intent(this, NoticRankAIService.class).setAction("actionCreateRanks"));
        }
    }

    Cursor queryNotices() {
        noticeCursor = database.query("noticesTable", null, selection, selectionArgs, null, null, orderBy);
        return noticeCursor;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("networkSync result"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onNoticeClick(int pos, TextView txt) {
        if (!noticeCursor.moveToPosition(pos))
            return;
        Intent intent = new Intent(this, OpenNoticeActivity.class);
        intent.putExtra("pushId", NoticeDatabaseUtils.getStringColumn(noticeCursor, "pushId"));
        intent.putExtra("title", NoticeDatabaseUtils.getStringColumn(noticeCursor, "title"));
        intent.putExtra("body", NoticeDatabaseUtils.getStringColumn(noticeCursor, "body"));
        intent.putExtra("sendingDate", NoticeDatabaseUtils.getStringColumn(noticeCursor, "sendingDate"));
        startActivity(intent);
    }

    @Override
    public void onNoticeLongClick(int pos) {
        Toast.makeText(this, "Starred notices rank higher in ExpressLane", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStarToggled(int pos) {
        if (noticeCursor.moveToPosition(pos))
            database.execSQL("UPDATE noticesTable SET starred = (starred = 0) WHERE pushId = ?",
                    new Object[]{NoticeDatabaseUtils.getStringColumn(noticeCursor, "pushId")});
    }

    @Override
    public void onPositionLoaded(int pos) {
        if (noticeCursor.moveToPosition(pos))
            database.execSQL("UPDATE noticesTable SET impressions = impressions + 1 WHERE pushId = ?",
                    new Object[]{NoticeDatabaseUtils.getStringColumn(noticeCursor, "pushId")});
    }

    public void openCreateNotice(View view) {
        startActivity(new Intent(this, CreateNoticeActivity.class));
    }

    public void openBrowseChannels(View view) {
        startActivity(new Intent(this, BrowseChannelsActivity.class));
    }

    public void openCategories(View view) {
        startActivity(new Intent(this, MainActivity.class).putExtra("filter", true));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notices_list, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchActivity.class)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.menu_feedback) {
            startActivity(new Intent(this, ViewContentActivity.class).setData(Uri.parse(FEEDBACK_URL)));
        } else if (id == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }
}
