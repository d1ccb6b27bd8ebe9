/*
 * Shows a map where a monitor sees one marker per tracked device, and raises alerts when a device
 * reports trouble. onCreate links the vibrate and beep checkboxes to a Firestore document in
 * "monitors", keyed by the signed-in user's uid, and loads those settings. It also starts location
 * permission and a single position fix. That first fix sets startLoc and requests the map, and
 * onMapReady then adds the start marker. A local broadcast receiver, active between onStart and
 * onStop, tells messages apart by their extras count and sends them to the location, low-battery,
 * panic or shutdown handlers. These handlers share the current* fields and markersList, do nothing
 * while the map is null, and alert through buzzAndBeep.
 */
package com.bratatia.perisecuretracker;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Used as the map's minimum zoom preference in onMapReady, so the user cannot zoom out past
     * level 13.
     */
    public static final float DEFAULT_ZOOM = 13.0f;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    public static final int LOCATION_REQUEST = 1;

    private static final String TAG = "MapsActivity";
    /**
     * Keys of the broadcast extras read by the handlers below; FSVIBRATE and FSBEEP are field
     * names in the Firestore settings document.
     */
    private static final String TIME_MARKER_COLOR = "time_marker_color";
    private static final String DIST_MARKER_COLOR = "dist_marker_color";
    private static final String BATTERY_LEVEL = "batteryLevel";
    private static final String DEVICEID = "deviceID";
    private static final String CURRLONG = "currentLongitude";
    private static final String CURRLAT = "currentLatitude";
    private static final String UNAME = "userName";
    private static final String UPHONE = "userPhone";
    private static final String BLANK = " ";
    /**
     * The value under this key is the device ID whose marker is to be removed.
     */
    private static final String SHUTDOWN = "shutdown";
    private static final String FSVIBRATE = "Vibrate";
    private static final String FSBEEP = "Beep";
    private Button back;
    private CheckBox beep;
    private CheckBox vibrate;
    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    private AlertDialog userMessageDialog;
    private AlertDialog.Builder userMessageDialogBuilder;
    private String userName, monitorName;
    private Uri monitorPhoto;
    private String userPhone;
    private String androidID;
    private double startingLatitude = 0.0;
    private double startingLongitude = 0.0;
    private double currentLatitude = 0.0;
    private double currentLongitude = 0.0;
    private String deviceID;
    private float distanceMarkerColor = 0.0f;
    private float timeMarkerColor;
    /**
     * Parsed from a string extra in setLowBattery and shown in the warning text as a percentage.
     */
    private int battery_level = 100;
    private boolean firstTime = true;
    /**
     * Set when a message dialog is shown and cleared only by that dialog's dismiss button, so a
     * second low-battery warning is not stacked on an open one.
     */
    private boolean dialogShowing = false;
    private String exitMessage;
    private Marker start;
    /**
     * Scratch reference to the last marker touched, shared by initializeMarker and the message
     * handlers.
     */
    private Marker current;
    private String user_ID;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseUser mFirebaseUser;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private FirebaseCrashlytics crashlytics;
    private AlertDialog exitDialog;
    private AlertDialog.Builder exitDialogBuilder;
    /**
     * startLoc stays null until the first position fix, and both location callbacks test it so
     * that the map is requested once. currentLoc stays null until a device message arrives.
     */
    private LatLng startLoc, currentLoc;
    /**
     * Maps each device ID to its marker. Each marker's tag is a Boolean that says whether location
     * messages may recolour it.
     */
    private HashMap<String, Marker> markersList = new HashMap<>();
    private FirebaseFirestore db = FirebaseFirestore.getInstance();
    private DocumentReference mUserDocRef = null;
    /**
     * Kept between calls so that the previous generator can be released before a new one is made.
     */
    ToneGenerator toneGen1 = null;
    /**
     * Filled in asynchronously when Picasso delivers the monitor's photo; stays null until then,
     * or if loading fails.
     */
    Bitmap photoBitmap;
    /**
     * Wires the UI and settings, then starts the location flow. The map only appears once a
     * position fix sets startLoc.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        vibrate = findViewById(R.id.vibrate);
        // getSettings and createUserDocument call setChecked, which fires this listener whenever
        // the state changes, so loaded values are written back to Firestore too.
        vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateVibrate(isChecked);
            }
        });

        beep = findViewById(R.id.beep);
        beep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateBeep(isChecked);
            }
        });

        // A signed-in user is required here, since the uid is read straight from getCurrentUser.
        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseUser = mFirebaseAuth.getCurrentUser();
        user_ID = mFirebaseUser.getUid();
        monitorName = mFirebaseUser.getDisplayName();
        monitorPhoto = mFirebaseUser.getPhotoUrl();
        // Only a successful load stores anything; failure and the placeholder stage are ignored,
        // leaving photoBitmap null.
        Picasso.get().load(monitorPhoto).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom from) {
                photoBitmap = bmp;
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });
        // Set before getSettings runs, because that read and every later settings update go
        // through this reference.
        mUserDocRef = db.collection("monitors").document(user_ID);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        back = findViewById(R.id.back);
        // Opens InitialActivity and finishes this one, removing the start marker from the map
        // first if it was placed.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent toMain = new Intent(MapsActivity.this, InitialActivity.class);
                startActivity(toMain);
                if (start != null) {
                    start.remove();
                }
                finish();
            }
        });
        userMessageDialogBuilder = new AlertDialog.Builder(this);
        getSettings();

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // High accuracy every 10 s, never faster than every 5 s. The callback stops updates after
        // its first non-null fix anyway.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10*1000);
        locationRequest.setFastestInterval(5*1000);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                //This will optimize battery usage
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        currentLatitude = location.getLatitude();
                        currentLongitude = location.getLongitude();
                        // Updates stop after the first non-null fix, so this gives a single
                        // position. The current coordinates are later overwritten by incoming
                        // messages. With no last location, this fix is the start.
                        mFusedLocationClient.removeLocationUpdates(locationCallback);
                        // Skipped if getLastLocation already set startLoc, so getMapAsync is not
                        // requested a second time.
                        if (startLoc == null) {
                            startLoc = new LatLng(currentLatitude, currentLongitude);
                            mapFragment.getMapAsync(MapsActivity.this);
                        }
                    }
                }
            }
        };
        // Either starts location at once, when permission is held, or asks for it; the answer
        // arrives in onRequestPermissionsResult.
        getLocationPermission();
        // The start marker takes this text as its title in onMapReady, unless a device message has
        // replaced userName first.
        userName = getString(R.string.monitor_location);
        // Assigned after getSettings was called. That works because the task listener runs later
        // on the main thread, after onCreate returns.
        crashlytics = FirebaseCrashlytics.getInstance();
    }
    /**
     * Reads the settings document and applies it to the checkboxes. A missing document gets
     * defaults through createUserDocument, and a failed read is shown as a toast and logged to
     * Crashlytics. An existing document must hold both fields as booleans, because the values are
     * cast and unboxed.
     */
    private void getSettings() {
        mUserDocRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        vibrate.setChecked((Boolean) document.get(FSVIBRATE));
                        beep.setChecked((Boolean) document.get(FSBEEP));
                    }
                    else {
                        createUserDocument();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getText(R.string.error_getting_settings) + BLANK + task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    crashlytics.log("getSettings error" + task.getException());
                }
            }
        });
    }
    /**
     * Writes the default settings, both alerts on, with a creation time in epoch milliseconds.
     * After the write it ticks both boxes, and the checkbox listeners then update the same fields
     * again.
     */
    private void createUserDocument()
    {
        Map<String, Object> docSettings = new HashMap<>();
        docSettings.put(FSVIBRATE, true);
        docSettings.put(FSBEEP, true);
        docSettings.put("Timestamp", System.currentTimeMillis());

        mUserDocRef.set(docSettings)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        vibrate.setChecked(true);
                        beep.setChecked(true);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(getApplicationContext(), getText(R.string.error_creating_settings) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }
    /**
     * Uses update rather than set, so it only succeeds once the document exists. Failures are only
     * logged, and the checkbox keeps its new state.
     */
    private void updateVibrate(boolean checked) {
        mUserDocRef.update(FSVIBRATE, checked)
                .addOnSuccessListener(aVoid -> {
                    })
                .addOnFailureListener(e -> Log.e(TAG, "updateVibrate error: " + e.getMessage()));
    }
    /**
     * Same pattern as updateVibrate, for the beep setting.
     */
    private void updateBeep(boolean checked) {
        mUserDocRef.update(FSBEEP, checked)
                .addOnSuccessListener(aVoid -> {
                })
                .addOnFailureListener(e -> Log.e(TAG, "updateBeep error: " + e.getMessage()));
    }
    /**
     * Beep and vibration are decided separately from their checkboxes, so either, both or neither
     * may happen.
     */
    private void buzzAndBeep() {
        if (beep.isChecked()) {
            // A new generator is created on every call, after the last one is released. The tone
            // uses the alarm stream at volume 100 for 500 ms.
            if (toneGen1 != null) {
                toneGen1.release();
            }
            toneGen1 = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            toneGen1.startTone(ToneGenerator.TONE_CDMA_DIAL_TONE_LITE, 500);
        }
        if (vibrate.isChecked()) {
            // Vibrates once for 750 ms, through the API that matches the running platform.
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Check if the device has support for higher versions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(750, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //deprecated in API 26
                vibrator.vibrate(750);
            }
        }
    }
    /**
     * super is not called, so Back never closes the activity directly; only the dialog's Yes
     * button does.
     */
    @Override
    public void onBackPressed() {
        exitMessage = getString(R.string.want_to_exit);
        createExitDialog(exitMessage);
        exitDialog.show();
    }
    /**
     * The dialog is rebuilt on every Back press. It cannot be cancelled from outside, so the user
     * must pick Yes, which removes the start marker and finishes, or No.
     */
    private void createExitDialog(String exitMessage) {
        exitDialogBuilder = new AlertDialog.Builder(this);
        exitDialogBuilder.setTitle(getString(R.string.exit_app));
        exitDialogBuilder.setMessage(exitMessage).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                if (start != null)
                    start.remove();
                finish();
            }
        });
        exitDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        exitDialog = exitDialogBuilder.create();
    }
    /**
     * Reuses the single builder, so each call replaces the title and message and creates a new
     * dialog. Its button is the only place that clears dialogShowing.
     */
    private void createMessageDialog(String title, String msg)
    {
        userMessageDialogBuilder.setTitle(title);
        userMessageDialogBuilder.setMessage(msg).setCancelable(false)
                .setNeutralButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialogShowing = false;
                    }
                });
        userMessageDialog = userMessageDialogBuilder.create();
    }
    // the kind of message is told apart by the number of extras it carries
    private BroadcastReceiver mMessageReceiver =
            new BroadcastReceiver() {
                // The tests are independent, so each message runs at most one handler: 13 extras
                // means location, 12 low battery, 3 shutdown and 11 panic. Any other count is
                // ignored. For example, an intent with 12 extras reaches only setLowBattery.
                public void onReceive(Context context, Intent intent) {
                    if (intent.getExtras().size() == 13) {
                        setMapLocations(intent);
                    }
                    if (intent.getExtras().size() == 12) {
                        setLowBattery(intent);
                    }
                    if (intent.getExtras().size() == 3) {
                        deleteMarkers(intent);
                    }
                    if (intent.getExtras().size() == 11) {
                        panicMessage(intent);
                    }
                }
            };
    /**
     * The device's marker is removed from both the map and markersList, so a later message for
     * that device creates a fresh marker with its tag true again. An unknown ID does nothing.
     */
    private void deleteMarkers(Intent intent) {
        deviceID = intent.getExtras().getString(SHUTDOWN);
        Marker temp = markersList.get(deviceID);

        if (temp == null)
            return;

        temp.remove();
        markersList.remove(deviceID);
    }
    /**
     * The shared fields are overwritten even when the map is not ready yet. The battery extra
     * arrives as a string, so a value such as "15" becomes 15 and is shown as "15%." in the
     * message. The marker turns red, but its tag is left alone, so the next location message may
     * recolour it. The dialog and the alert happen only when no message dialog is open. The camera
     * always moves to the device.
     */
    private void setLowBattery(Intent intent) {

        userName = intent.getStringExtra(UNAME);
        userPhone = intent.getStringExtra(UPHONE);
        currentLatitude = intent.getExtras().getDouble(CURRLAT);
        currentLongitude = intent.getExtras().getDouble(CURRLONG);
        currentLoc = new LatLng(currentLatitude, currentLongitude);
        androidID = intent.getExtras().getString(DEVICEID);
        battery_level = Integer.parseInt(intent.getExtras().getString(BATTERY_LEVEL));

        if (mMap == null)
            return;

        //since the marker will never be change in this class, a simple hashmap that check if the marker is already has for this device
        if (markersList.get(androidID) == null) {
            initializeMarker();
        }
        current = markersList.get(androidID);
        current.setPosition(currentLoc);
        current.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        if(!dialogShowing)
        {
            createMessageDialog(getString(R.string.warning) + BLANK + getString(R.string.battery_low),
                    userName+BLANK + getString(R.string.low_battery_message1) + BLANK + battery_level + "%." + BLANK + getString(R.string.low_battery_message2));
            userMessageDialog.show();

            dialogShowing = true;
            buzzAndBeep();
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLng(currentLoc));
    }
    /**
     * Unlike a low-battery message, the dialog is rebuilt on every panic but shown only if none is
     * open, while buzzAndBeep runs every time. The marker stays red until a shutdown message
     * removes it.
     */
    private void panicMessage(Intent intent) {

        userName = intent.getStringExtra(UNAME);
        userPhone = intent.getStringExtra(UPHONE);
        currentLatitude = intent.getExtras().getDouble(CURRLAT);
        currentLongitude = intent.getExtras().getDouble(CURRLONG);
        currentLoc = new LatLng(currentLatitude, currentLongitude);
        androidID = intent.getExtras().getString(DEVICEID);

        if (mMap == null)
            return;

        //since the marker will never be change in this class, a simple hashmap that check if the marker is already has for this device
        if (markersList.get(androidID) == null) {
            initializeMarker();
        }
        current = markersList.get(androidID);
        current.setPosition(currentLoc);
        //location messages no longer recolour this marker
        current.setTag(false);
        current.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        createMessageDialog(getString(R.string.panic_button_pressed),userName + BLANK+ "("+ userPhone+ ")" + BLANK + getString(R.string.panic_button_message));
        if (!dialogShowing)
        {
            userMessageDialog.show();
            dialogShowing = true;
        }
        buzzAndBeep();
        mMap.moveCamera(CameraUpdateFactory.newLatLng(currentLoc));
    }
    /**
     * Moves the device's marker and, if its tag allows, recolours it from the two road colours. It
     * alerts when either colour is orange or red.
     */
    private void setMapLocations(Intent intent) {

        userName = intent.getStringExtra(UNAME);
        userPhone = intent.getStringExtra(UPHONE);
        currentLatitude = intent.getExtras().getDouble(CURRLAT);
        currentLongitude = intent.getExtras().getDouble(CURRLONG);
        currentLoc = new LatLng(currentLatitude, currentLongitude);
        androidID = intent.getExtras().getString(DEVICEID);
        distanceMarkerColor = intent.getExtras().getFloat(DIST_MARKER_COLOR);
        timeMarkerColor = intent.getExtras().getFloat(TIME_MARKER_COLOR);

        if (mMap == null)
            return;

        //since the marker will never be change in this class, a simple hashmap that check if the marker is already has for this device
        if (markersList.get(androidID) == null) {
            initializeMarker();
        }
        current = markersList.get(androidID);
        current.setPosition(currentLoc);
        //see if the maps location are power for this marker
        if ((boolean) current.getTag()) {
            //CASO 1: 2 warnings roads
            //CASO 2: 2 bad roads
            //CASO 3: 1 warning 1 bad
            //CASO 4: 1 good 1 warning
            //CASO 5: 1 good 1 bad
            //CASO 6: 2 good roads
            // the colours arrive as ARGB ints converted to float, the form of Constants.RED and ORANGE
            if (distanceMarkerColor == Constants.RED) {
                current.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            } else if ((distanceMarkerColor != Constants.RED) && (timeMarkerColor == Constants.RED)) {
                current.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            } else {
                if ((distanceMarkerColor == Constants.ORANGE) || (timeMarkerColor == Constants.ORANGE)) {
                    current.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                } else {
                    current.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                }
            }
            // The alert follows the raw colours and not the chosen icon, so it fires for any
            // orange or red input.
            if (((distanceMarkerColor == Constants.ORANGE) || (distanceMarkerColor == Constants.RED))
                    || ((timeMarkerColor == Constants.ORANGE) || (timeMarkerColor == Constants.RED))) {
                buzzAndBeep();
            }
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLng(currentLoc));
    }
    /**
     * Uses currentLoc, userPhone, userName and androidID, so the caller must set them first. It
     * also needs a non-null mMap, which every caller checks. The title and snippet are fixed here,
     * and later messages only move or recolour the marker.
     */
    private void initializeMarker()
    {
        current = mMap.addMarker(new MarkerOptions().position(currentLoc).snippet(userPhone).title(userName));
        //keep track of the marker for this device
        markersList.put(androidID, current);
        //location messages may recolour this marker
        current.setTag(true);
    }
    /**
     * Messages are received only while the activity is started; broadcasts sent while it is
     * stopped are not seen here.
     */
    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("PeriSecureNotificationData"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }
    /**
     * startLoc is always set by now, because getMapAsync is only called right after it is
     * assigned.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMarkerClickListener(this);
        //this enables user to long click and go to google maps using the specified address
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(@NonNull LatLng point) {
                // A long press does nothing until a device message has set currentLoc. The route
                // still starts at startLoc, the monitor's own fix.
                if (currentLoc == null)
                    return;

                String uri ="http://maps.google.com/maps?saddr="+startLoc.latitude+","+startLoc.longitude+"&daddr="+point.latitude+","+point.longitude;
                Intent googleMaps = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // Limits the intent to the Google Maps app instead of letting the system choose a
                // viewer.
                googleMaps.setPackage("com.google.android.apps.maps");
                startActivity(googleMaps);
            }
        });
        mMap.setMinZoomPreference(DEFAULT_ZOOM);
        // The title is userName, which is usually the monitor-location text set in onCreate. The
        // snippet is the monitor's display name.
        start = mMap.addMarker(new MarkerOptions().position(startLoc).snippet(monitorName).title(userName));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(startLoc));
    }
    /**
     * If permission is already held, location starts at once; otherwise the system dialog is shown
     * and the flow continues in onRequestPermissionsResult.
     */
    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            getLastLocation();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }
    /**
     * An empty grantResults array, which happens when the request is cancelled, counts as a
     * denial, and a denial leads to the rationale dialog in its exiting mode.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLastLocation();
            } else {
                showPermissionsRationale(true, getString(R.string.location_permission_denied), getString(R.string.location_permission_message));
            }
        }
    }
    /**
     * Starts updates and also asks for the last known location. Whichever fix arrives first with
     * startLoc still null sets the start and requests the map.
     */
    private void getLastLocation() {
        try {
            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            // startLoc is assigned here or by the first update, whichever comes first, and the map
            // is requested only after it is set, so onMapReady can rely on it. With a null last
            // location the map waits for the first update.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
                if (location != null && startLoc == null) {
                    //In some rare situations this can be null.
                    startingLatitude = location.getLatitude();
                    startingLongitude = location.getLongitude();
                    startLoc = new LatLng(startingLatitude, startingLongitude);
                    mapFragment.getMapAsync(MapsActivity.this);
                }
            });
        } catch (SecurityException ignore) {
        }
    }
    /**
     * With exit true, dismissing the dialog calls clearApplicationUserData, which erases this
     * app's stored data and ends its process. With exit false it only closes.
     */
    private void showPermissionsRationale(final boolean exit, String title, String message) {

        AlertDialog dlgAlert = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (exit) {
                            ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                            Objects.requireNonNull(activityManager).clearApplicationUserData();
                        }
                    }
                })
                .create();
        dlgAlert.show();
    }
    /**
     * Returning false keeps the map's default marker-click behaviour, which centres on the marker
     * and opens its info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
