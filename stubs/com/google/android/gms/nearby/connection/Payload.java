/*
 * Stand-in for a Nearby Connections payload (play-services-nearby is not served here): bytes.
 */
package com.google.android.gms.nearby.connection;

public final class Payload {
    final byte[] bytes;

    private Payload(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(bytes);
    }
}
