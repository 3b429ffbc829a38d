/*
 * Helpers that tests call before and during a run. reset puts back process-wide singletons that
 * outlive a test. register, notice and store seed a signed-in user, preferences and local notice
 * rows. The read helpers fetch a database node through a single-value listener, then drain the
 * main looper. Anything the stubs post to that looper only runs when idle is called.
 */
package com.mellezo.board;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Seeds and resets what a test runs against: the stubs' state, preferences and the notices table. */
class TestData {
    static final String UID = "user0001uid";

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    static DatabaseReference root() {
        return FirebaseDatabase.getInstance().getReference();
    }

    static void reset() throws Exception {
        dalvik.system.CloseGuard.setEnabled(false);
        // Writing null at the root empties the whole database tree.
        root().setValue(null);
        // Signs out; FirebaseAuth posts the change to its listeners, which run at the next idle.
        FirebaseAuth.getInstance().signIn(null);
        FirebaseMessaging.getInstance().getTopics().clear();
        // The helper's static field instance outlives a test, so it is closed and cleared by
        // reflection; renaming the field makes getDeclaredField throw NoSuchFieldException.
        Field instance = NoticeDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null)
            ((NoticeDatabaseHelper) instance.get(null)).close();
        instance.set(null, null);
        // LocalBroadcastManager keeps itself in the static mInstance; clearing it drops receivers
        // registered by activities of earlier tests.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(context().getPackageManager()).installPackage(playServices);
    }

    /** A registered user of college ABC, as MainActivity stores one after sign-in. */
    static void register(String userType) {
        // Signs in a verified google.com user whose listener calls wait for idle.
        FirebaseAuth.getInstance().signIn(new FirebaseUser(UID, "asha@college.example", "Asha", "google.com", true));
        // commit writes synchronously, so an activity built right after sees these values.
        prefs().edit().putString("C-CODE", "ABC").putString("USER-ID", UID).putString("NAME", "Asha")
                .putString("USER-TYPE", userType).putString("ROLL", "ROLL1234").putInt("REGISTRATION-STATUS-NEW", 3).commit();
    }

    static NoticeData notice(String title, String sendingDateTime, String... channels) {
        NoticeData notice = new NoticeData(title, "Body of " + title, null, null, 0, null, "sender0001",
                sendingDateTime, "Dean", "Prof. Rao", -1, -1, 0, -1);
        notice.channels = new HashMap<>();
        // Each name maps to true, so repeated names collapse into one entry; with no channels the
        // map is empty, not null.
        for (String channel : channels)
            notice.channels.put(channel, true);
        notice.fullContents = 1;
        return notice;
    }

    static SQLiteDatabase db() {
        return NoticeDatabaseHelper.getInstance(context()).getWritableDatabase();
    }

    static void store(String pushId, NoticeData notice) {
        NoticeDatabaseUtils.insertNotice(db(), notice, pushId, false, prefs(), 99);
    }

    static String encoded(String... values) {
        // Tests compare stored preference strings with this, so they follow whatever format
        // encodeChannels produces.
        return NoticeDatabaseUtils.encodeChannels(new ArrayList<>(Arrays.asList(values)));
    }

    /** The value at path in the database replacement, as a listener gets it. */
    static Map<?, ?> read(String path) {
        return (Map<?, ?>) readValue(path);
    }

    static List<?> readList(String path) {
        return (List<?>) readValue(path);
    }

    static Object readValue(String path) {
        // The one-slot array lets the anonymous listener hand the value out. It stays null if no
        // data event arrives before idle returns, or if the read is cancelled.
        final Object[] value = new Object[1];
        TestData.root().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue turns a node with keys 0 to n-1 into a List, so a node with keys "0"
                // and "1" suits readList. A node of the other shape makes read or readList throw
                // ClassCastException.
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        TestData.idle();
        return value[0];
    }
}
