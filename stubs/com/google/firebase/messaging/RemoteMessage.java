/*
 * Stand-in for a Firebase Cloud Messaging message (Firebase's client needs its servers): the data
 * values in the order the sender put them, and an optional notification part.
 */
package com.google.firebase.messaging;

import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * @param data the data values, in the sender's order.
     * @param notificationBody the notification's body, or null for a data message alone.
     */
    public RemoteMessage(Map<String, String> data, String notificationBody) {
        this.data = new LinkedHashMap<>(data);
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
