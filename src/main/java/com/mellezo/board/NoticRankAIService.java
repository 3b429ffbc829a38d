/*
 * Computes a numeric rank for stored notices and writes it to the "rank" column of noticesTable,
 * as an IntentService whose intent action picks a full pass or a single notice. onCreate opens the
 * default preferences and a writable database once. queryNotices fills the shared noticeCursor.
 * computeRank scores one cursor row from its channels, publish time, event time, star and read
 * counts, then updates that row by pushId. After a full pass, the time is stored under
 * "lastDayRankCreation" and a "ranksGenerated" local broadcast is sent.
 */
package com.mellezo.board;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class NoticRankAIService extends IntentService {
    /**
     * Indexed by whole days until the event, so only events 0 to 6 days ahead get a boost. Index 0
     * is also the base that eventHourBoosts is added to.
     */
    public static final ArrayList<Integer> eventBoosts = new ArrayList<>(Arrays.asList(18, 14, 8, 5, 2, 1, 10));
    /**
     * Indexed by whole days since sending, covering days 0 to 8; older notices get no publish
     * boost.
     */
    public static final ArrayList<Integer> publishBoosts = new ArrayList<>(Arrays.asList(18, 16, 13, 10, 8, 5, 2, 1, 1));
    public static final Integer starredBoost = 10;
    /**
     * Percentage added to the publish boost, only for notices without an event time.
     */
    public static final Integer publishPercent = 30;
    public static final Integer impressionBonus = 5;
    public static final Integer engagementFactor = 4;
    public static final Integer engagementThreshold = 2;
    public static final Integer lowEngagementPenalty = -2;
    public static final Integer subscriptionBoost = 10;
    public static final Integer smallChannelLimit = 5;
    public static final Integer engagementCap = 10;
    public static final Integer impressionThreshold = 2;
    public static final Integer overImpressionThreshold = 10;
    /**
     * Added to eventBoosts[0] by whole hours until the event, for hours 0 to 8.
     */
    public static final ArrayList<Integer> eventHourBoosts = new ArrayList<>(Arrays.asList(25, 20, 17, 16, 13, 10, 7, 5, 3));
    /**
     * Added to publishBoosts[0] by whole hours since sending, for hours 0 to 8.
     */
    public static final ArrayList<Integer> publishHourBoosts = new ArrayList<>(Arrays.asList(13, 13, 12, 15, 15, 8, 7, 3,3));

    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    SQLiteDatabase database;
    NoticeDatabaseHelper dbHelper;
    /**
     * Shared between queryNotices and the ranking passes; computeRank reads only the row it is
     * handed.
     */
    Cursor noticeCursor;

    public NoticRankAIService() {
        super("NoticRankAIService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferencesEditor = preferences.edit();
        dbHelper = NoticeDatabaseHelper.getInstance(getApplicationContext());
        database = dbHelper.getWritableDatabase();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unrecognised action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("actionCreateRanks".equals(action)) {
                generateRanks();
            } else if ("actionUpdateRanks".equals(action)) {
                updateRanks();
            } else if ("actionCreateRanksSingle".equals(action)) {
                createSingleRank(intent.getStringExtra("extraPush"));
            }
        }
    }

    /**
     * Ranks every row by position and stops early if a position cannot be reached. The finishing
     * timestamp and broadcast follow even when the table is empty.
     */
    private void generateRanks(){
        queryNotices(null, null);
        for (int posn = 0; posn < noticeCursor.getCount(); posn++) {
            if (noticeCursor.moveToPosition(posn)) {
                computeRank(noticeCursor, false);
                continue;
            }
            break;
        }
        preferences.edit().putLong("lastDayRankCreation", Calendar.getInstance().getTimeInMillis()).apply();
        NetworkSync.sendLocalBroadcast(this, "ranksGenerated");
    }

    /**
     * Logs the matching notice's scoring with debug on, then reruns the full pass, which requeries
     * and so closes this single-row cursor. When both run, "ranksGenerated" is broadcast twice.
     * With no matching row it returns with neither pass nor broadcast.
     */
    private void createSingleRank(String pushId){
        queryNotices("pushId = ?", new String[]{pushId});
        if (noticeCursor.moveToPosition(0)) {
            computeRank(noticeCursor, true);
        }
        else{
            return;
        }
        generateRanks();

        NetworkSync.sendLocalBroadcast(this, "ranksGenerated");
    }

    private void queryNotices(String where, String[] selectionArgs){
        // The cursor is kept in a field, so each query closes and replaces the one the previous
        // pass used.
        if (noticeCursor != null)
            noticeCursor.close();
        noticeCursor = database.query("noticesTable", null, where, selectionArgs, null, null, null);
    }

    public void computeRank(Cursor notice, boolean debug){
        if(debug)
            Log.e("Creating Rank: ", NoticeDatabaseUtils.getStringColumn(notice, "title"));
        Calendar now = Calendar.getInstance();
        Calendar startOfWeek = (Calendar)now.clone();
        Calendar endOfWeek   = (Calendar)now.clone();

        startOfWeek.add(Calendar.DATE, -7);
        endOfWeek.add(Calendar.DATE, 7);

        Long sendingTime, startOfPeriodForEvent, endOfPeriodForEvent, eventTime=null;

        // Sending time in epoch milliseconds; every notice row needs a parseable sendingDateTime
        // here.
        sendingTime = NoticeDatabaseUtils.parseDateTime(notice.getString(notice.getColumnIndex("sendingDateTime"))).getTimeInMillis();
        startOfPeriodForEvent = startOfWeek.getTimeInMillis();
        endOfPeriodForEvent = endOfWeek.getTimeInMillis();

        // datePriority 0 takes startDateTime and 1 takes endDateTime as the event time. Any other
        // value leaves eventTime null, which later swaps the event boost for the 30% publish
        // bonus.
        if(NoticeDatabaseUtils.getIntColumn(notice, "datePriority") == 0){
            eventTime = NoticeDatabaseUtils.parseDateTime(notice.getString(notice.getColumnIndex("startDateTime"))
            ).getTimeInMillis();
        }
        else if(NoticeDatabaseUtils.getIntColumn(notice, "datePriority") == 1){
            eventTime = NoticeDatabaseUtils.parseDateTime(notice.getString(notice.getColumnIndex("endDateTime"))
            ).getTimeInMillis();
        }


        int reads= notice.getInt(notice.getColumnIndex("reads"));
        int impressions = notice.getInt(notice.getColumnIndex("impressions"));
        int starred = notice.getInt(notice.getColumnIndex("starred")) != 0?1:0;
        ArrayList<String> channelsInNotice = NoticeDatabaseUtils.decodeChannels(notice.getString(notice.getColumnIndex("channel")));
        boolean subscriptionExists = false;

        // Base channel rank: "Everyone" gives 8, "All Students" 12 for a USER-TYPE containing "S",
        // "All Faculty" 30 for one containing "F". A type containing both letters only takes the
        // student branch.
        int channelRank = 0;
        if (channelsInNotice.contains("Everyone")){
            channelRank = 8;
            subscriptionExists = true;
        }
        if(preferences.getString("USER-TYPE", "").contains("S")){
            if(channelsInNotice.contains("All Students")){
                channelRank = 12;
                subscriptionExists = true;
            }
        }
        else if(preferences.getString("USER-TYPE", "").contains("F") && channelsInNotice.contains("All Faculty")){
            channelRank = 30;
            subscriptionExists = true;
        }

        // Later channels can overwrite earlier results, and the preference checks are substring
        // matches on the stored strings. A course channel sets 15, even over 30. A club channel
        // raises the rank to at least 10. Any other channel lifts a rank below 10 to 8. "Lost and
        // Found" drops it to 2 only when the rank is already 10 or more.
        for(String channelName: channelsInNotice) {
            if (NoticeDatabaseUtils.loadSubscriptions(getApplicationContext(), getResources()).contains(channelName))
                subscriptionExists = true;
            if (preferences.getString("courseChannels", "").contains(channelName)) {
                channelRank = 15;
            }
            else if(preferences.getString("clubsCellsChannels", "").contains(channelName)) {
                channelRank = channelRank < 10 ? 10 : channelRank;
            }
            else if(channelRank < 10){
                channelRank = 8;
            }
            else if(channelName.equals("Lost and Found")){
                channelRank = 2;
            }
        }
        if(debug)
            Log.e("Channel Rank: ", channelRank+"");
        // With at most 5 subscriptions, a subscribed notice gains 10 (8 becomes 18). Every notice
        // then counts as subscribed, so none is zeroed later.
        if (NoticeDatabaseUtils.loadSubscriptions(getApplicationContext(), getResources()).size() <= smallChannelLimit) {
            channelRank = subscriptionExists ? channelRank + subscriptionBoost : channelRank;
            subscriptionExists = true;
        }
        if(debug)
            Log.e("Channel Rank: ", channelRank+" From Subs:"+subscriptionExists);

        Long nowTime = Calendar.getInstance().getTimeInMillis();
        Integer daysDiff = 0;
        int posn = daysDiff;
        int boost = 0;
        Integer hoursDiff;
        // Integer division truncates toward zero. Sent 30 hours ago gives day 1 and boost 16. Sent
        // 3 hours ago gives day 0, hour 3, and 18 + 15 = 33.
        daysDiff= (int)((nowTime - sendingTime)/(1000*60*60*24));
        if(daysDiff==0){
            hoursDiff= (int)((nowTime - sendingTime)/(1000*60*60));
            posn = daysDiff;
            boost = publishBoosts.get(0);
            boost = hoursDiff < publishHourBoosts.size() && hoursDiff>=0 ? (boost + publishHourBoosts.get(hoursDiff)) : boost;
        }
        else if (daysDiff < publishBoosts.size() && daysDiff >=0){
            posn = daysDiff;
            boost = publishBoosts.get(posn);
        }
        int eventBoost = 0;
        int publishBoost = boost;
        if(eventTime != null) {
            // Days until the event, truncated. An event 2 days ahead gives 8. One that passed
            // under a day ago also gives day 0, so it gets 18, but no hour bonus because hoursDiff
            // is negative.
            daysDiff = (int) ((eventTime - nowTime) / (1000 * 60 * 60 * 24));
            if (daysDiff == 0) {
                hoursDiff = (int) ((eventTime - nowTime) / (1000 * 60 * 60));
                posn = daysDiff;
                eventBoost = eventBoosts.get(0);
                eventBoost = hoursDiff < eventHourBoosts.size() && hoursDiff>=0 ? (eventBoost + eventHourBoosts.get(hoursDiff)) : eventBoost;
            } else if (daysDiff < eventBoosts.size()&& daysDiff >=0) {
                posn = daysDiff;
                eventBoost = eventBoosts.get(posn);
            }
        }
        else{
            // Integer arithmetic, so 33 becomes 33 + 9 = 42.
            publishBoost = publishBoost + ((publishBoost*publishPercent)/100);
        }
        if(debug)
            Log.e("Event Boost: ", eventBoost+" Publish Boost:"+publishBoost);
        // The larger time boost plus the channel rank. An event in 2 days (8), sent a day ago
        // (16), on a course channel (15) gives 16 + 15 = 31.
        int rank = Math.max(eventBoost, publishBoost) + channelRank;
        if(debug)
            Log.e("Overall Rank: ", rank+"");
        // Behaviour adjustments apply only to a nonzero rank. A star adds 10 and counts as a
        // subscription. Unread with 2 or fewer impressions adds 5. Unread with 14 impressions
        // subtracts 2 × (14 − 10) = 8. Four reads add min(2 × 4, 10) = 8. One or two reads
        // subtract 2.
        if(rank!=0){
            if (starred == 1) {
                rank += starredBoost;
                subscriptionExists = true;
            }
            if(debug)
                Log.e("Overall Rank: ", rank+"");
            if(reads == 0){
                if(impressions <= impressionThreshold)
                    rank+=impressionBonus;
                else if(impressions >= overImpressionThreshold)
                    rank-=impressionThreshold*(impressions - overImpressionThreshold);
            }
            else if(reads>=0){
                if(reads>engagementThreshold)
                    rank+=Math.min((reads-engagementThreshold)*engagementFactor, engagementCap);
                else
                    rank+=lowEngagementPenalty;
            }
            if(debug)
                Log.e("Overall Rank: ", rank+" After user behaviour");
        }
        // Notices from unsubscribed channels drop to 0 after all boosts.
        if(!subscriptionExists)
            rank = 0;

        // These two overrides run after the zeroing, so either can force −1 on any notice.
        rank = channelsInNotice.contains("Lost and Found") && impressions>2 ? -1: rank;
        rank = NoticeDatabaseUtils.getStringColumn(notice, "title").contains("deleted")?-1:rank;

        if(debug)
            Log.e("Finishing Rank: ", rank+"");
        String pushId = notice.getString(notice.getColumnIndex("pushId"));
        NoticeDatabaseUtils.updateIntColumn(database, notice, pushId, "rank", rank);

    }

    private void updateRanks() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
