/*
 * Stand-in for the push messaging client: topic subscriptions belong to the push host, so this
 * keeps the device's topics in the process, and subscribing and unsubscribing succeed.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** The topics the push host delivers to on this device. */
    public Set<String> getTopics() {
        return topics;
    }

    /**
     * Completes at once with no server call, unlike the real client.
     */
    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }
}
