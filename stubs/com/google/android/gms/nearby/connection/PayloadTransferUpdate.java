/*
 * Stand-in for Nearby Connections' transfer report (play-services-nearby is not served here): a
 * payload delivered whole.
 */
package com.google.android.gms.nearby.connection;

public final class PayloadTransferUpdate {
    PayloadTransferUpdate() {}
}
