/*
 * Checks the map screen on its own: where the start marker goes, what happens when location
 * permission is denied or no fix exists yet, the back button and back key, and long-press
 * directions. The instance initializer signs in a user named "Mo" before each test, and the start
 * marker shows that name as its snippet.
 */
package com.bratatia.perisecuretracker;

import static com.bratatia.perisecuretracker.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.UserProfileChangeRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    {
        signIn().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Mo").build());
    }

    /**
     * The start marker is found by its title, the monitor_location string.
     */
    private static Marker start(GoogleMap map) {
        return marker(map, app().getString(R.string.monitor_location));
    }

    @Test
    public void startMarkerStandsAtTheLastFix() throws Exception {
        GoogleMap map = map(maps(10, 20));
        Marker start = start(map);
        assertEquals("Mo", start.getSnippet());
        assertEquals(10, start.getPosition().latitude, 0);
        assertEquals(20, start.getPosition().longitude, 0);
        // The camera is centred on the fix, and the zoom cannot go below 13.
        assertEquals(20, map.getCameraTarget().longitude, 0);
        assertEquals(13, map.getMinZoomPreference(), 0);
    }

    @Test
    public void deniedPermissionShowsTheRationaleWhoseDismissClearsTheData() throws Exception {
        // Host.start does not create the content providers or set the permission, so this test
        // does both itself, here denying location.
        providers();
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapsActivity maps = Host.start(MapsActivity.class, null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(maps).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the screen's permission request with code 1 as denied.
        maps.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(maps.getString(R.string.location_permission_denied), shadowOf(dialog()).getTitle());
        // Accepting the rationale dialog has the app's user data cleared.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }

    @Test
    public void noLastFixWaitsForTheFirstFix() throws Exception {
        providers();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapsActivity maps = Host.start(MapsActivity.class, null);
        // With permission but no last fix, the screen starts nothing and stays open.
        assertNull(next(maps));
        assertFalse(maps.isFinishing());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30);
        // The first simulated fix reaches the screen once the main looper runs, and the start
        // marker then stands at latitude 30.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals(30, start(map(maps)).getPosition().latitude, 0);
    }

    @Test
    public void backButtonOpensTheInitialScreenAndRemovesTheStartMarker() throws Exception {
        MapsActivity maps = maps(10, 20);
        Marker start = start(map(maps));
        // The back button opens InitialActivity, removes the start marker and finishes the map.
        maps.findViewById(R.id.back).performClick();
        assertEquals(InitialActivity.class.getName(), opened(maps));
        assertTrue(start.isRemoved());
        assertTrue(maps.isFinishing());
    }

    @Test
    public void backKeyAsksBeforeExiting() throws Exception {
        MapsActivity maps = maps(10, 20);
        // The back key asks first: the negative button keeps the screen, the positive one finishes
        // it.
        maps.onBackPressed();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(maps.isFinishing());
        maps.onBackPressed();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(maps.isFinishing());
    }

    @Test
    public void longPressGivesDirectionsOnceATrackedPhoneIsOnTheMap() throws Exception {
        MapsActivity maps = maps(10, 20);
        GoogleMap map = map(maps);
        // Before any tracked phone has a marker, a long press starts nothing.
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(5, 6));
        assertNull(next(maps));
        monitoring("dev", "Ann", 1, GREEN, GREEN);
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(5, 6));
        Intent directions = next(maps);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("com.google.android.apps.maps", directions.getPackage());
        // The directions start at the monitor's fix (10, 20), not at Ann's marker, and end at the
        // pressed point.
        assertEquals("http://maps.google.com/maps?saddr=10.0,20.0&daddr=5.0,6.0", directions.getDataString());
    }
}
