/*
 * Runs a four-slide onboarding pager with a dot indicator and Skip and Next buttons. Either button
 * can finish the activity. On the slide at index 2 it listens on LocalBroadcastManager for a
 * channel-sync result, or checks the stored channels, before it replaces a progress bar with a
 * subscribe button. Subscribing opens PickChannelsActivity with every stored channel and the
 * current picks. The returned list is saved to preferences and written under the user's node in
 * Firebase with a last-edited time. The slide at index 3 turns the notification preference on when
 * other-channel subscriptions are stored. Write-storage permission is requested when the activity
 * is created.
 */
package com.mellezo.board;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.transition.TransitionManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Calendar;

public class WelcomeActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    /**
     * Rebuilt from scratch on every page change by addBottomDots.
     */
    private TextView[] dots;
    private int[] layouts;
    private Button skipButton, nextButton, subscribeButton;
    private WelcomePagerAdapter adapter;
    private ProgressBar progressBar;
    private TextView notificationsText;
    /**
     * Set true the first time the slide at index 2 is shown and never reset, so from then on
     * onPause unregisters and onResume registers the receiver again.
     */
    boolean receiverRegistered = false;

    private SharedPreferences preferences;

    /**
     * Passed to startActivityForResult in subscribeChannels and checked in onActivityResult.
     */
    public final int channelRequestCode = 67;

    private BroadcastReceiver channelsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // hasExtra is tested first so that equals is never called on a missing extra.
            if(intent.hasExtra("result")&&intent.getStringExtra("result").equals("channelsUpdated")){
                // The receiver is registered only after progressBar and subscribeButton are looked
                // up on the slide at index 2, so both are set when this runs.
                onChannelsUpdated();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the content extend under the status bar; together with changeStatusBarColor the
            // bar becomes transparent over the slides.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        setContentView(R.layout.activity_welcome);

        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        skipButton = findViewById(R.id.btn_skip);
        nextButton = findViewById(R.id.btn_next);

        // layouts of all welcome sliders
        // add few more layouts if you want

        layouts = new int[]{
                R.layout.welcome_slide1,
                R.layout.welcome_slide2,
                R.layout.welcome_slide3,
                R.layout.welcome_slide4};

        // adding bottom dots
        addBottomDots(0);

        // making notification bar transparent
        changeStatusBarColor();

        adapter = new WelcomePagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checking for last page
                // if last page the activity is closed
                int current = getNextPosition(1);
                // Next goes one page ahead until it would pass the end. For example, on the last
                // page (index 3) current is 4, which equals layouts.length, so the activity
                // finishes.
                if (current < layouts.length) {
                    // move to next screen
                    viewPager.setCurrentItem(current);
                } else {
                    exit();
                }
            }
        });
        // The permission request is asynchronous and uses request code 34; the pager and buttons
        // are already set up whether or not it is granted.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},34);
        }
    }

    /**
     * Merges three stored encoded channel lists in the order other, course and clubs-cells,
     * without removing duplicates, and passes them with the current picks to PickChannelsActivity.
     */
    public void subscribeChannels(View v){

        Intent intent = new Intent(this, PickChannelsActivity.class);
        ArrayList<String> allChannels = NoticeDatabaseUtils.decodeChannels(preferences.getString("otherChannels", ""));
        allChannels.addAll(NoticeDatabaseUtils.decodeChannels(preferences.getString("courseChannels", "")));
        allChannels.addAll(NoticeDatabaseUtils.decodeChannels(preferences.getString("clubsCellsChannels", "")));
        intent.putStringArrayListExtra("allChannelsList", allChannels);

        ArrayList<String> selected = NoticeDatabaseUtils.loadSubscriptions(getApplicationContext(), getResources());
        // With no saved subscriptions it falls back to the tempSubArray preference. commit removes
        // it synchronously, so this fallback is used only once.
        if(selected.size()==0){
            selected = NoticeDatabaseUtils.decodeChannels(preferences.getString("tempSubArray", ""));
            preferences.edit().remove("tempSubArray").commit();
        }

        intent.putStringArrayListExtra("selectedChannelList", selected);
        intent.putExtra("dontshowaddchannel", "sad");

        Log.e("All", allChannels.toString());
        Log.e("Selected", selected.toString());
        startActivityForResult(intent, channelRequestCode);
    }

    void onChannelsUpdated(){
        // The delayed transition animates the swap of progress bar and button that follows.
        ViewGroup root = findViewById(R.id.welcome_base);
        TransitionManager.beginDelayedTransition(root);
        progressBar.setVisibility(View.GONE);
        subscribeButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the re-registration in onResume, so the receiver is only attached while the
        // activity is in the foreground.
        if(receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(channelsReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens again after a pause on slide 2; a sync that ended meanwhile shows in the stored
        // channels.
        if(receiverRegistered) {
            listenForChannels();
        }
    }

    /**
     * Listens for the channel sync. If more than one "otherChannels" entry is already stored, sync
     * counts as done and the button shows at once.
     */
    void listenForChannels(){
        // The receiver is registered before the stored-channel check, so a broadcast that arrives
        // meanwhile is still caught. If both paths call onChannelsUpdated it only repeats the same
        // visibility change.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(channelsReceiver, new IntentFilter("networkSync result"));
        if(NoticeDatabaseUtils.decodeChannels(preferences.getString("otherChannels", ""))
                .size()>1){
            onChannelsUpdated();
        }
    }

    //  viewpager change listener
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);
            // Slide 2 looks up its views, then listens for channel sync.
            if(position == 2){
                // The views live inside the inflated slide, so they can only be found once the
                // pager has created it; the Activity search reaches them through the content view.
                progressBar = findViewById(R.id.welcome_progress);
                subscribeButton = findViewById(R.id.welcome_sub_button);
                receiverRegistered = true;
                listenForChannels();
            }
            else if(position == 3){
                Log.e("", "Position4");
                // The message and the notification preference change only when at least one
                // other-channel subscription is stored; otherwise the slide keeps its inflated
                // text.
                notificationsText = findViewById(R.id.welcome_notifications);
                if(NoticeDatabaseUtils.decodeChannels(
                        preferences.getString(getResources().getString(R.string.preferences_other_channels_subscribed), ""))
                        .size()>0){
                    notificationsText.setText("We will notify you about any new notices in channels you've subscribed.");
                    preferences.edit().putString(getResources().getString(R.string.preferences_notification),"s").apply();
                }
            }
            // changing the next button text on the last page
            if (position == layouts.length - 1) {
                // last page
                nextButton.setText(getString(R.string.start));
                // Skip is hidden on the last page, where Next, relabelled Start, already finishes
                // the activity.
                skipButton.setVisibility(View.GONE);
            } else {
                // still pages are left
                nextButton.setText(getString(R.string.next));
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Making notification bar transparent
     */
    private void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * View pager adapter
     */
    public class WelcomePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public WelcomePagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Looks up the system inflater on every call and inflates the slide layout for this
            // index.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(layouts[position], container, false);
            // The inflated view is added to the pager and returned as the page key, which is why
            // isViewFromObject compares by identity and destroyItem casts the key back to a View
            // to remove it.
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }


    //  bottom dots indicator
    private void addBottomDots(int currentPage) {
        // One dot per slide, so the dots always match layouts.length.
        dots = new TextView[layouts.length];

        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            // Both colour arrays are indexed by the current page, so each needs one entry per
            // slide. Every dot first takes that page's inactive colour, then the current dot is
            // recoloured with the active colour.
            dots[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive[currentPage]);
    }

    private int getNextPosition(int positionAhead) {
        // Used only with 1 by Next, giving the index of the following page, which may equal
        // layouts.length on the last page.
        return viewPager.getCurrentItem() + positionAhead;
    }

    private void exit() {
        WelcomeActivity.this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("Add Notice", "Recieveing result");
        if(resultCode == RESULT_OK && requestCode == channelRequestCode){
            // Only a RESULT_OK reply to channelRequestCode reaches here, and the picker is
            // expected to return its extras with selectedChannelList.
            ArrayList<String> list = data.getExtras().getStringArrayList("selectedChannelList");
            NoticeDatabaseUtils.saveSubscriptions(preferences, list, getResources());
            // The same list is saved to preferences and stored under
            // users/<USER-ID>/subscriptions. lastEdited is set to the current time in epoch
            // milliseconds.
            FirebaseDatabase.getInstance().getReference().child("users").
                    child(preferences.getString("USER-ID", "")).child("subscriptions").setValue(list);
            FirebaseDatabase.getInstance().getReference().child("users").
                    child(preferences.getString("USER-ID", "")).child("lastEdited").
                    setValue(Calendar.getInstance().getTimeInMillis());
        }
    }
}
