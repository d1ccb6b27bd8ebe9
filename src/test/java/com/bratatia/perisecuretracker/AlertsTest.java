/*
 * Drives the map screen's tracking alerts the way Firebase would, by handing data messages to the
 * messaging service through Host, then reads the results from Robolectric shadows: markers on the
 * map, the latest alert dialog, tones played and the vibrator's recorded duration. Most tests open
 * MapsActivity with a last fix at (10, 20), which already puts a start marker on the map. Tone
 * counts add up over a test, so each assertion checks a running total. One test sends the same
 * messages to InitialActivity instead and expects it to hand them to the map screen.
 */
package com.bratatia.perisecuretracker;

import static com.bratatia.perisecuretracker.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * Hues that a marker's colour is compared against: red, orange or green.
     */
    private static final float RED_HUE = BitmapDescriptorFactory.HUE_RED, ORANGE_HUE = BitmapDescriptorFactory.HUE_ORANGE,
            GREEN_HUE = BitmapDescriptorFactory.HUE_GREEN;

    {
        // JUnit makes a new instance for each test method, so each test starts with a newly
        // signed-in user.
        signIn();
    }

    /**
     * Counts every tone played so far in the test, not just the latest alert's.
     */
    private static int beeps() {
        return ShadowToneGenerator.getPlayedTones().size();
    }

    /**
     * Reads the duration the shadowed vibrator has recorded from the app's vibrator service.
     */
    private static long buzz() {
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void monitoringMakesTheDevicesMarkerThenMovesIt() throws Exception {
        // Host.monitoring puts the latitude in one value and always "4.0" in the last, so Ann's
        // marker lands at (1, 4) with the phone value as its snippet.
        GoogleMap map = map(maps(10, 20));
        monitoring("dev", "Ann", 1, GREEN, GREEN);
        Marker ann = marker(map, "Ann");
        assertEquals("555-0100", ann.getSnippet());
        assertEquals(1, ann.getPosition().latitude, 0);
        assertEquals(4, ann.getPosition().longitude, 0);
        // The same device id moves the existing marker rather than adding one.
        monitoring("dev", "Ann", 3, GREEN, GREEN);
        assertSame(ann, marker(map, "Ann"));
        assertEquals(3, ann.getPosition().latitude, 0);
        // Two markers: the start marker from the fix and Ann's single marker.
        assertEquals(2, map.getMarkers().size());
    }

    @Test
    public void markerColourIsTheWorseOfDistanceAndTimeAndOnlyGreenIsSilent() throws Exception {
        MapsActivity maps = maps(10, 20);
        GoogleMap map = map(maps);
        // Each row is distance colour, time colour, expected hue. Any RED gives red; otherwise any
        // ORANGE gives orange; only GREEN with GREEN stays green.
        Object[][] cases = {{RED, GREEN, RED_HUE}, {GREEN, RED, RED_HUE}, {ORANGE, RED, RED_HUE},
                {ORANGE, GREEN, ORANGE_HUE}, {GREEN, ORANGE, ORANGE_HUE}, {GREEN, GREEN, GREEN_HUE}};
        for (Object[] c : cases) {
            monitoring("dev", "Ann", 1, (String) c[0], (String) c[1]);
            assertEquals((float) c[2], marker(map, "Ann").getHue(), 0);
        }
        // Five of the six rows are not all-green and each beeped once; the green row played
        // nothing.
        assertEquals(5, beeps());
        assertEquals(750, buzz());

        // The beep box starts checked, so this click turns beeping off and the next orange alert
        // adds no tone.
        maps.findViewById(R.id.beep).performClick();
        monitoring("dev", "Ann", 1, ORANGE, GREEN);
        assertEquals(5, beeps());
    }

    @Test
    public void lowBatteryWarnsOnceUntilDismissed() throws Exception {
        GoogleMap map = map(maps(10, 20));
        // A battery message turns the marker red and opens a warning that includes the name and
        // level.
        lowBattery("dev", "Bea", "15");
        AlertDialog warning = dialog();
        assertEquals("Warning: battery low Bea has a phone battery level of 15%. Tracking stops if the phone shuts down.", says(warning));
        assertEquals(RED_HUE, marker(map, "Bea").getHue(), 0);
        assertEquals(1, beeps());
        assertEquals(750, buzz());
        // While the warning is still open, a further battery message reuses it and plays no tone.
        lowBattery("dev", "Bea", "14");
        assertSame(warning, dialog());
        assertEquals(1, beeps());
        // Dismissing the warning lets the next battery message raise a new dialog and beep again,
        // making 2 tones.
        click(warning, DialogInterface.BUTTON_NEUTRAL);
        lowBattery("dev", "Bea", "13");
        assertNotSame(warning, dialog());
        assertEquals(2, beeps());
    }

    @Test
    public void panicAlertsEveryTimeAndKeepsTheMarkerRed() throws Exception {
        GoogleMap map = map(maps(10, 20));
        // The panic text takes its phone number from the panic message's values.
        panic("dev", "Cy");
        assertEquals("Panic button pressed Cy (555-0102) pressed the panic button and may need help.", says(dialog()));
        // Unlike the battery warning, a second panic beeps again.
        panic("dev", "Cy");
        assertEquals(2, beeps());
        // A later all-green monitoring message does not clear the panic red.
        monitoring("dev", "Cy", 1, GREEN, GREEN);
        assertEquals(RED_HUE, marker(map, "Cy").getHue(), 0);
    }

    @Test
    public void shutdownRemovesOnlyThatDevicesMarker() throws Exception {
        GoogleMap map = map(maps(10, 20));
        monitoring("dev", "Dan", 1, GREEN, GREEN);
        Marker dan = marker(map, "Dan");
        // An id with no marker removes nothing.
        shutdown("unknown");
        assertFalse(dan.isRemoved());
        shutdown("dev");
        assertTrue(dan.isRemoved());
    }

    @Test
    public void eachDeviceKeepsItsOwnMarker() throws Exception {
        GoogleMap map = map(maps(10, 20));
        // Battery and panic messages carry "3.0" where monitoring carries the latitude, so Ann
        // ends at latitude 3, not 5. Bob's marker is untouched by Ann's messages.
        monitoring("first", "Ann", 1, GREEN, GREEN);
        monitoring("second", "Bob", 2, GREEN, GREEN);
        monitoring("first", "Ann", 5, RED, GREEN);
        lowBattery("first", "Ann", "10");
        panic("first", "Ann");
        assertEquals(3, marker(map, "Ann").getPosition().latitude, 0);
        assertEquals(RED_HUE, marker(map, "Ann").getHue(), 0);
        assertEquals(2, marker(map, "Bob").getPosition().latitude, 0);
        assertEquals(GREEN_HUE, marker(map, "Bob").getHue(), 0);
    }

    @Test
    public void initialScreenOpensTheMapWithTheAlert() {
        // The same four kinds of message, each sent while InitialActivity is open.
        Runnable[] messages = {() -> monitoring("dev", "Ann", 1, GREEN, GREEN), () -> lowBattery("dev", "Ann", "15"),
                () -> panic("dev", "Ann"), () -> shutdown("dev")};
        // Per message, the extra key and value the map intent must carry; a null key means no
        // extra is checked.
        String[][] extras = {{null, null}, {"batteryLevel", "15"}, {"panic", "Ann"}, {"shutdown", "dev"}};
        for (int i = 0; i < messages.length; i++) {
            ActivityController<InitialActivity> screen = open(InitialActivity.class, null);
            messages[i].run();
            Intent map = next(screen.get());
            assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
            // For the monitoring case this compares null with null.
            assertEquals(extras[i][1], extras[i][0] == null ? null : map.getStringExtra(extras[i][0]));
            assertTrue(screen.get().isFinishing());
            // Takes the finished screen out of the foreground before the next iteration opens
            // another.
            screen.pause().stop();
        }
    }

    @Test
    public void otherMessagesChangeNothing() throws Exception {
        GoogleMap map = map(maps(10, 20));
        // An unknown first value and a message with no values both leave only the start marker.
        deliver("Check in", "Only", "three", "values");
        TrackerMessagingService service = deliver("Check in");
        assertEquals(1, map.getMarkers().size());
        // The service logs the notification body under its tag.
        assertEquals("Message Notification Body: Check in", ShadowLog.getLogsForTag("PeriMessagingService").get(0).msg);
        // onNewToken keeps the new token in the service's newToken field.
        service.onNewToken("new-token");
        assertEquals("new-token", service.newToken);
    }
}
