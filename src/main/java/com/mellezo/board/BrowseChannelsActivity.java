/*
 * Lists every channel saved in preferences as a colored row with its unread count, and opens the
 * notice list for the channel that is tapped. reloadChannels rebuilds the list from the
 * allChannels preference, giving each channel a color from nextColor and a count from its
 * unread-prefixed key. adapter.setItems then hands the new list to the RecyclerView. The list is
 * refreshed in onResume, and again whenever a local broadcast on the networkSync result action
 * carries the unreadCountUpdated result.
 */
package com.mellezo.board;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class BrowseChannelsActivity extends android.support.v7.app.AppCompatActivity implements RichItemAdapter.OnRichItemClickListener {
    RecyclerView channelList;
    /**
     * Replaced by a new list on every reload, so each reloadChannels call must be followed by
     * setItems for the adapter to see the change.
     */
    ArrayList<ChannelItem> channels;
    RichItemAdapter adapter;
    SharedPreferences prefs;
    Random random = new Random();
    /**
     * Color resource ids not yet handed out in the current round. It is a field and is not reset
     * by reloadChannels, so a reload carries on from the colors left over from the last one.
     */
    ArrayList<Integer> availableColors = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_channels);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fab.setVisibility(View.GONE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        channels = new ArrayList<>();
        // Channels are loaded before the adapter is built so the first layout has them. onResume
        // reloads right after, which draws fresh random colors for each channel.
        reloadChannels();
        channelList = findViewById(R.id.browse_channels_rv);
        channelList.setHasFixedSize(true);
        adapter = new RichItemAdapter(this, channels);
        channelList.setAdapter(adapter);
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Unread Updated", "Result Received for Unread");
            if (intent.hasExtra("result")) {
                String result = intent.getStringExtra("result");
                // Other results sent on the same action are ignored; only a change in unread
                // counts triggers a reload.
                if (result.equals("unreadCountUpdated")) {
                    reloadChannels();
                    adapter.setItems(channels);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so broadcasts sent while paused are not received; the
        // reload below brings back counts that changed meanwhile.
        reloadChannels();
        adapter.setItems(channels);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("networkSync result"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(this, NoticesListActivity.class);
        // The position indexes this activity's channels list. It lines up with the adapter rows
        // because the same list is passed to setItems after each reload.
        intent.putExtra("channel", channels.get(position).name);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void reloadChannels() {
        channels = new ArrayList<>();
        ArrayList<String> channelNames = NoticeDatabaseUtils.decodeChannels(prefs.getString("allChannels", ""));
        for (String channelName : channelNames) {
            ChannelItem channel = new ChannelItem(channelName, nextColor());
            // NoticeDatabaseUtils.insertNotice counts each channel's new notices under unread<channel>.
            channel.unreadCount = prefs.getInt("unread" + channelName, 0);
            channels.add(channel);
        }
    }

    // Picks a random color without repeats until all colors have been used
    int nextColor() {
        if (availableColors.size() == 0) {
            Integer[] colorIds = {R.color.colorBlue, R.color.colorCyan, R.color.colorGreen, R.color.colorRed, R.color.colorOrange,
                    R.color.colorOrangeRed, R.color.colorPink, R.color.colorPurple, R.color.colorPurpleBlue,
                    R.color.colorBlueGray, R.color.colorYellow, R.color.colorYellowAmber, R.color.colorSkyBlue,
                    R.color.colorTeal};
            availableColors = new ArrayList<Integer>(Arrays.asList(colorIds));
        }
        // Example: with 14 colors in the pool, n falls in 0..13, and removing index n leaves 13
        // for the next call. The 15th channel in a round finds the pool empty, so a refill starts
        // and colors can repeat.
        int n = random.nextInt(availableColors.size());
        int ans = availableColors.get(n);
        availableColors.remove(n);
        return ans;
    }
}
