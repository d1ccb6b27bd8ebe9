/*
 * Pairs a tracked phone with the monitor through Nearby Connections from InitialActivity. The
 * fields are set in order: a signed-in user, an endpoint id for the phone built from that user's
 * uid, an InitialActivity opened with a day-old document, and the connections client for that
 * screen. phoneAsks starts advertising and plays the phone's connection request; the tests then
 * accept or cancel it.
 */
package com.bratatia.perisecuretracker;

import static com.bratatia.perisecuretracker.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    private final FirebaseUser user = signIn();
    /**
     * Tied to the uid, so each test's endpoint id is distinct.
     */
    private final String phone = "phone-" + user.getUid();
    /**
     * The order of these fields matters: returning needs user, and initial and radio need screen.
     */
    private final ActivityController<InitialActivity> screen = returning();
    private final InitialActivity initial = screen.get();
    private final ConnectionsClient radio = Nearby.getConnectionsClient(initial);

    private ActivityController<InitialActivity> returning() {
        give(user, 1, true);
        return open(InitialActivity.class, null);
    }

    /** Taps the button, then the tracked phone asks to connect. */
    private void phoneAsks() {
        // While advertising, the button is disabled and the progress bar shows.
        View button = initial.findViewById(R.id.configure_nearby_devices);
        button.performClick();
        assertTrue(radio.isAdvertising());
        assertFalse(button.isEnabled());
        assertEquals(View.VISIBLE, initial.findViewById(R.id.progressBar).getVisibility());
        // Acts as the phone: its connection request carries a name and the code both devices show.
        radio.getLifecycleCallback().onConnectionInitiated(phone, new ConnectionInfo("Ann's phone", "4321"));
        assertEquals("Accept connection to Ann's phone Check that the tracked phone shows the same code: 4321", says(dialog()));
        // Once the request arrives, the button works again and the progress bar is hidden.
        assertTrue(button.isEnabled());
        assertEquals(View.INVISIBLE, initial.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void acceptedPairingSendsTheMonitorsUid() {
        phoneAsks();
        // Accepting sends the monitor's uid to the phone as bytes and opens the devices_configured
        // dialog.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(user.getUid(), new String(radio.received(phone).get(0)));
        assertEquals(initial.getString(R.string.devices_configured), shadowOf(dialog()).getTitle());
        assertTrue(dialog().isShowing());
        // Stopping the screen stops advertising.
        screen.pause().stop();
        assertFalse(radio.isAdvertising());
    }

    @Test
    public void cancelledPairingSendsNothing() {
        phoneAsks();
        // Cancelling sends no payload and does not show devices_configured.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(radio.received(phone).isEmpty());
        assertNotEquals(initial.getString(R.string.devices_configured), shadowOf(dialog()).getTitle());
    }
}
