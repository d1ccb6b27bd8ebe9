/*
 * Stand-in for Nearby Connections' status codes (play-services-nearby is not served here).
 */
package com.google.android.gms.nearby.connection;

public final class ConnectionsStatusCodes {
    public static final int STATUS_OK = 0;

    private ConnectionsStatusCodes() {}
}
