/*
 * Stand-in for a push message as the push host hands it over: a data map and, for messages sent
 * with one, a notification payload.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    /**
     * Empty here; the real notification exposes title, body and more.
     */
    public static class Notification {
    }

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
