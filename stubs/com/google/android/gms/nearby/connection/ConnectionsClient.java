/*
 * Stand-in for the Nearby Connections client (play-services-nearby is not served here, and the
 * radio is a device). The tracked phone's side is the host's part: the code that plays it calls
 * the lifecycle callback that startAdvertising was given, and reads the bytes each endpoint got.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionsClient {
    private static final int STATUS_CONNECTION_REJECTED = 8004;
    private static final int STATUS_ENDPOINT_UNKNOWN = 8011;

    private ConnectionLifecycleCallback lifecycleCallback;
    private boolean advertising;
    /** the payload callback of each connected endpoint. */
    private final Map<String, PayloadCallback> connected = new HashMap<>();
    /** the bytes each endpoint was sent. */
    private final Map<String, List<byte[]>> sent = new HashMap<>();

    public ConnectionsClient() {}

    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
                                       AdvertisingOptions options) {
        lifecycleCallback = callback;
        advertising = true;
        return Tasks.forResult(null);
    }

    public void stopAdvertising() {
        advertising = false;
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback) {
        connected.put(endpointId, payloadCallback);
        lifecycleCallback.onConnectionResult(endpointId, new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK)));
        return Tasks.forResult(null);
    }

    public Task<Void> rejectConnection(String endpointId) {
        lifecycleCallback.onConnectionResult(endpointId, new ConnectionResolution(new Status(STATUS_CONNECTION_REJECTED)));
        return Tasks.forResult(null);
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        PayloadCallback callback = connected.get(endpointId);
        if (callback == null) {
            return Tasks.forException(new ApiException(new Status(STATUS_ENDPOINT_UNKNOWN)));
        }
        received(endpointId).add(payload.bytes);
        callback.onPayloadTransferUpdate(endpointId, new PayloadTransferUpdate());
        return Tasks.forResult(null);
    }

    public boolean isAdvertising() {
        return advertising;
    }

    /** the lifecycle callback that startAdvertising was given, for the host's side. */
    public ConnectionLifecycleCallback getLifecycleCallback() {
        return lifecycleCallback;
    }

    /** the bytes that the endpoint has been sent. */
    public List<byte[]> received(String endpointId) {
        return sent.computeIfAbsent(endpointId, id -> new ArrayList<>());
    }
}
