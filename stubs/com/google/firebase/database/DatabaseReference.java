/*
 * Replacement for the Realtime Database reference: a path into FirebaseDatabase's one JSON tree.
 * Writes apply at once; listeners are called later on the main looper.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Random;

public class DatabaseReference {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime;
    private static int pushSequence;

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    static String[] keys(String path) {
        ArrayList<String> keys = new ArrayList<>();
        for (String key : path.split("/"))
            if (!key.isEmpty())
                keys.add(key);
        return keys.toArray(new String[0]);
    }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(database, path + "/" + childPath);
    }

    /** A child under a new key: 8 characters of time, then a sequence and random characters, so keys sort by creation. */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        synchronized (DatabaseReference.class) {
            long now = System.currentTimeMillis();
            pushSequence = now == lastPushTime ? pushSequence + 1 : 0;
            lastPushTime = now;
            for (int i = 7; i >= 0; i--)
                key.append(PUSH_CHARS.charAt((int) ((now >> (6 * i)) & 63)));
            for (int i = 3; i >= 0; i--)
                key.append(PUSH_CHARS.charAt((pushSequence >> (6 * i)) & 63));
        }
        for (int i = 0; i < 8; i++)
            key.append(PUSH_CHARS.charAt(random.nextInt(64)));
        return child(key.toString());
    }

    public String getKey() {
        String[] keys = keys(path);
        return keys.length == 0 ? null : keys[keys.length - 1];
    }

    /**
     * The write is applied before this returns, and the task has already succeeded, unlike the
     * real client, which completes it when the server acknowledges the write.
     */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        database.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(getKey(), database.read(path)));
            }
        });
    }

    /**
     * Runs doTransaction once on the calling thread, where the real client may run it again;
     * onComplete always reports committed true, even for a result that was not a success.
     */
    public void runTransaction(final Transaction.Handler handler) {
        final DataSnapshot result;
        synchronized (database) {
            MutableData data = new MutableData(database.read(path));
            Transaction.Result outcome = handler.doTransaction(data);
            if (outcome.success)
                database.write(path, data.value);
            result = new DataSnapshot(getKey(), database.read(path));
        }
        database.post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, true, result);
            }
        });
    }
}
