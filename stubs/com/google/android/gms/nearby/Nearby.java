/*
 * Stand-in for Google Nearby Connections (play-services-nearby is not served here, and the radio
 * is a device): one radio per app, shared by every call.
 */
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
    private static final ConnectionsClient RADIO = new ConnectionsClient();

    private Nearby() {}

    public static ConnectionsClient getConnectionsClient(Context context) {
        return RADIO;
    }
}
