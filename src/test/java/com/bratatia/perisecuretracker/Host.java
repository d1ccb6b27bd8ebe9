package com.bratatia.perisecuretracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The host's part for the start and the tests: Android's start of the app, Firebase's message
 * delivery, the device's location, and reading what a screen shows.
 */
final class Host {
    static final String RED = "-65536.0", ORANGE = "-26624.0", GREEN = "-16711936.0";

    /** the application of the test that last opened a screen. */
    private static Application lastApp;

    private Host() {}

    /**
     * The local broadcast manager is a static singleton that outlives a test, with the receivers
     * of that test's screens: a new test starts with a new one, as a new app process would.
     */
    private static void forgetReceivers() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main thread's work for a second, long enough for a slide's scroll to end. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Creates the content providers that the manifest declares, as Android does at the app's start. */
    @SuppressWarnings("unchecked")
    static void providers() throws Exception {
        PackageManager pm = app().getPackageManager();
        for (ProviderInfo p : pm.getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(p.name), p.authority);
        }
    }

    /** Starts the launcher activity, as Android does. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        providers();
        PackageManager pm = app().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        String name = pm.resolveActivity(intent, 0).activityInfo.name;
        return start((Class<Activity>) Class.forName(name), intent);
    }

    /** Starts an activity as Android does: one that finishes in onCreate goes no further. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        if (lastApp != app()) {
            lastApp = app();
            forgetReceivers();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        idle();
        return controller;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return open(type, intent).get();
    }

    /** The texts on screen: each shown TextView's text and each shown image's description. */
    static List<String> screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && text.length() > 0) {
            texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The class name of the next activity that the given one started. */
    static String opened(Activity activity) {
        return next(activity).getComponent().getClassName();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String says(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Signs a new user in, as an earlier sign-in would have left it. */
    static FirebaseUser signIn() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(UUID.randomUUID().toString(), null));
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /** Opens the map screen with the location permission and a last GPS fix. */
    static MapsActivity maps(double latitude, double longitude) throws Exception {
        providers();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return start(MapsActivity.class, null);
    }

    static GoogleMap map(FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** Gives the user a monitor document whose trial began the given days ago. */
    static void give(FirebaseUser user, long daysAgo, boolean vibrate) {
        Map<String, Object> data = new HashMap<>();
        data.put("Timestamp", System.currentTimeMillis() - daysAgo * 24 * 60 * 60 * 1000 - 1000);
        data.put("Vibrate", vibrate);
        data.put("Beep", true);
        FirebaseFirestore.getInstance().collection("monitors").document(user.getUid()).set(data);
    }

    static DocumentSnapshot document(FirebaseUser user) {
        return FirebaseFirestore.getInstance().collection("monitors").document(user.getUid()).get().getResult();
    }

    static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (!marker.isRemoved() && title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    /** Delivers a data message to the app's messaging service, as Firebase would. */
    static TrackerMessagingService deliver(String body, String... values) {
        Map<String, String> data = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            data.put("value" + i, values[i]);
        }
        TrackerMessagingService service = Robolectric.setupService(TrackerMessagingService.class);
        service.onMessageReceived(new RemoteMessage(data, body));
        idle();
        return service;
    }

    static void monitoring(String device, String name, double latitude, String distanceColor, String timeColor) {
        deliver(null, "Monitoring", distanceColor, "80", "1.0", timeColor, name, "On the way", "2.0", "555-0100",
                String.valueOf(latitude), device, "4.0");
    }

    static void lowBattery(String device, String name, String battery) {
        deliver(null, "Battery", battery, RED, "1.0", name, "Battery low", "2.0", "555-0101", "3.0", device, "4.0");
    }

    static void panic(String device, String name) {
        deliver(null, "Panic", RED, "1.0", name, "", "2.0", "555-0102", "3.0", device, "4.0");
    }

    static void shutdown(String device) {
        deliver(null, "Shutdown", device);
    }
}
