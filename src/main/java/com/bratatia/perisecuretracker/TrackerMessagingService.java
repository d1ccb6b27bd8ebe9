/*
 * Receives Firebase Cloud Messaging data messages and passes them on inside the app as local
 * broadcasts with action PeriSecureNotificationData. The kind of message is recognised only by how
 * many data entries it carries, compared against sizes in Constants. Each field is then read by
 * its position in the map's values, not by key. Every recognised kind also gets a notification
 * extra, a JSON array string holding one title object and one body object. onCreate must run
 * before a message arrives, because it sets the broadcaster used to send.
 */
package com.bratatia.perisecuretracker;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The background message service tracker allows for notification to the user to display alerts.
 *      Types of Notification messages received:
 *          Monitoring: distance and time marker data
 *          Panic: panic alert data
 *          Shutdown: shutdown alert
 */

public class TrackerMessagingService extends FirebaseMessagingService {
    private static final String TAG = "PeriMessagingService";
    /**
     * Set in onCreate and null until then.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Last registration token passed to onNewToken; null until the first one arrives.
     */
    String newToken = null;
    private static final String SHUTDOWN = "shutdown";

    /**
     * Extra keys under which the parsed fields are put on the outgoing intent.
     */
    private static final String UNAME = "userName";
    private static final String DIST_MARKER_COLOR = "dist_marker_color";
    private static final String TIME_MARKER_COLOR = "time_marker_color";
    private static final String STARTLAT = "startingLatitude";
    private static final String STARTLONG = "startingLongitude";
    private static final String UPHONE = "userPhone";
    private static final String CURRLAT = "currentLatitude";
    private static final String CURRLONG = "currentLongitude";
    private static final String DEVICEID = "deviceID";
    private static final String PANIC = "panic";
    private static final String BATTERY_LEVEL = "batteryLevel";
    private static final String MARKER_COLOR = "marker_color";

    /**
     * Obtains the local broadcast manager.
     */
    @Override
    public void onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When message token updated
     * @param token the new message token
     */
    @Override
    public void onNewToken(String token) {
        newToken = token;
    }

    /**
     * Send system notifications messages for: Panic, Monitoring, and Shutdown.
     * @param remoteMessage the received message
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        Intent intent = null;

        // Shared by whichever size branch matches; each branch appends exactly two objects to it.
        JSONArray data = new JSONArray();
        JSONObject titleObject = new JSONObject(), messageObject = new JSONObject();

        // A message with no data entries sends no broadcast; only the notification payload check
        // at the end applies to it.
        if (remoteMessage.getData().size() > 0) {
            // Checking if monitor data is present

            // Monitoring
            if(remoteMessage.getData().size() == Constants.SETMAPSIZE) {
                intent = new Intent("PeriSecureNotificationData");
                intent.putExtra("title", (String) remoteMessage.getData().values().toArray()[0]);
                intent.putExtra("message", (String) remoteMessage.getData().values().toArray()[6]);

                intent.putExtra(STARTLAT, Double.parseDouble((String) remoteMessage.getData().values().toArray()[3]));
                intent.putExtra(STARTLONG, Double.parseDouble((String) remoteMessage.getData().values().toArray()[7]));

                intent.putExtra(CURRLAT, Double.parseDouble((String) remoteMessage.getData().values().toArray()[9]));
                intent.putExtra(CURRLONG, Double.parseDouble((String) remoteMessage.getData().values().toArray()[11]));

                intent.putExtra(DEVICEID, (String) remoteMessage.getData().values().toArray()[10]);
                intent.putExtra(UNAME, (String) remoteMessage.getData().values().toArray()[5]);
                intent.putExtra(UPHONE, (String) remoteMessage.getData().values().toArray()[8]);

                intent.putExtra(DIST_MARKER_COLOR, Float.parseFloat((String) remoteMessage.getData().values().toArray()[1]));
                intent.putExtra(TIME_MARKER_COLOR, Float.parseFloat((String) remoteMessage.getData().values().toArray()[4]));
                intent.putExtra(BATTERY_LEVEL, (String) remoteMessage.getData().values().toArray()[2]);


                // If a put fails, the error is logged and the possibly empty object is still
                // appended, so the array keeps two entries.
                try {
                    titleObject.put("title",  remoteMessage.getData().values().toArray()[0]);
                    messageObject.put("body",  remoteMessage.getData().values().toArray()[6]);

                } catch (JSONException e) {
                    Log.e(TAG, "Error creating JSON object: " + e);

                }

                data.put(titleObject);
                data.put(messageObject);

                // Example: a value 0 of "Alert" and a value 6 of "Out of range" give
                // [{"title":"Alert"},{"body":"Out of range"}].
                intent.putExtra("notification", data.toString());

            }

            // Low battery: the same action with a different field order. Battery level is value 1,
            // a single marker colour is value 2, and the coordinates are values 3, 6, 8 and 10.
            if(remoteMessage.getData().size() == Constants.LOWBATTERYSIZE) {
                intent = new Intent("PeriSecureNotificationData");
                intent.putExtra("title", (String) remoteMessage.getData().values().toArray()[0]);
                intent.putExtra("message", (String) remoteMessage.getData().values().toArray()[5]);

                intent.putExtra(STARTLAT, Double.parseDouble((String) remoteMessage.getData().values().toArray()[3]));
                intent.putExtra(STARTLONG, Double.parseDouble((String) remoteMessage.getData().values().toArray()[6]));

                intent.putExtra(CURRLAT, Double.parseDouble((String) remoteMessage.getData().values().toArray()[8]));
                intent.putExtra(CURRLONG, Double.parseDouble((String) remoteMessage.getData().values().toArray()[10]));

                intent.putExtra(BATTERY_LEVEL, (String) remoteMessage.getData().values().toArray()[1]);
                intent.putExtra(MARKER_COLOR, Float.parseFloat((String) remoteMessage.getData().values().toArray()[2]));
                intent.putExtra(UNAME, (String) remoteMessage.getData().values().toArray()[4]);
                intent.putExtra(UPHONE, (String) remoteMessage.getData().values().toArray()[7]);
                intent.putExtra(DEVICEID, (String) remoteMessage.getData().values().toArray()[9]);

                try {
                    titleObject.put("title",  remoteMessage.getData().values().toArray()[0]);
                    messageObject.put("body",  remoteMessage.getData().values().toArray()[5]);

                } catch (JSONException e) {
                    Log.e(TAG, "Error creating JSON object: " + e);

                }

                data.put(titleObject);
                data.put(messageObject);

                intent.putExtra("notification", data.toString());

                }

            // Check message shutdown
            if(remoteMessage.getData().size() == Constants.SHUTDOWNSIZE) {
                intent = new Intent("PeriSecureNotificationData");
                intent.putExtra("title", "PeriSecure Alert Shutdown received.");
                intent.putExtra(SHUTDOWN, (String) remoteMessage.getData().values().toArray()[1]);

                try {
                    titleObject.put("title",  "PeriSecure Alert Shutdown received.");
                    messageObject.put("body",  remoteMessage.getData().values().toArray()[1]);

                } catch (JSONException e) {
                    Log.e(TAG, "Error creating JSON object: " + e);

                }

                data.put(titleObject);
                data.put(messageObject);

                intent.putExtra("notification", data.toString());

            }

            // Check message content panic
            if(remoteMessage.getData().size() == Constants.PANICSIZE) {
                intent = new Intent("PeriSecureNotificationData");
                intent.putExtra("title", (String) remoteMessage.getData().values().toArray()[0]);
                intent.putExtra(PANIC, (String) remoteMessage.getData().values().toArray()[3]);

                intent.putExtra(STARTLAT, Double.parseDouble((String) remoteMessage.getData().values().toArray()[2]));
                intent.putExtra(STARTLONG, Double.parseDouble((String) remoteMessage.getData().values().toArray()[5]));

                intent.putExtra(CURRLAT, Double.parseDouble((String) remoteMessage.getData().values().toArray()[7]));
                intent.putExtra(CURRLONG, Double.parseDouble((String) remoteMessage.getData().values().toArray()[9]));

                intent.putExtra(MARKER_COLOR, Float.parseFloat((String) remoteMessage.getData().values().toArray()[1]));
                intent.putExtra(DEVICEID, (String) remoteMessage.getData().values().toArray()[8]);
                intent.putExtra(UNAME, (String) remoteMessage.getData().values().toArray()[3]);
                intent.putExtra(UPHONE, (String) remoteMessage.getData().values().toArray()[6]);

                try {
                    titleObject.put("title",  remoteMessage.getData().values().toArray()[0]);
                    messageObject.put("body",  remoteMessage.getData().values().toArray()[3]);

                } catch (JSONException e) {
                    Log.e(TAG, "Error creating JSON object: " + e);

                }

                data.put(titleObject);
                data.put(messageObject);

                intent.putExtra("notification", data.toString());
            }

            // The size checks are separate ifs, each building a new intent, so only the last
            // matching one is sent. A message whose size matches none sends nothing.
            if (intent != null) {
                broadcaster.sendBroadcast(intent);

            }
            }

        // A notification payload is only logged here, not broadcast.
        if (remoteMessage.getNotification() != null) {

            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

        }

    }

    /**
     * Handles deleted messages with the default behaviour.
     */
    @Override
    public void onDeletedMessages() {
        // Nothing is fetched again or broadcast when messages are reported deleted; only the base
        // behaviour runs.
        super.onDeletedMessages();

    }

}
