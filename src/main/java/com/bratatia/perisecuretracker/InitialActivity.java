package com.bratatia.perisecuretracker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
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
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Registered as the billing client's PurchasesUpdatedListener in onCreate, so the results of the
 * purchase flow launched from the expired-trial dialog arrive in onPurchasesUpdated.
 */
public class InitialActivity extends BaseActivity implements PurchasesUpdatedListener {

    private static final String TAG = "PeriSecure Locator"; // for Android's log.
    /**
     * Trial length in days; it is both the value stored under REMAINING_DAYS when the user's
     * document is first created and the base from which elapsed whole days are subtracted on each
     * track-button click.
     */
    private static final int TRIAL = 60; // length of trial in days.
    /**
     * Preference key holding the last remaining-days count shown to the user, so the trial dialog
     * reappears only when that count drops.
     */
    private static final String REMAINING_DAYS = "remaining_days"; // for shared preferences.
    private static final String IS_PURCHASED = "is_purchased";
    /**
     * Equals 86,400,000 ms; the product is computed in int arithmetic and stays well below
     * Integer.MAX_VALUE before it is widened to long.
     */
    private static final long DAYS = 1000*60*60*24; // milliseconds in a day.
    private static final String UPHONE = "userPhone";
    private static final String UNAME = "userName";
    private static final String BLANK = " ";
    private static final String STARTLAT = "startingLatitude";
    private static final String STARTLONG = "startingLongitude"; // used by Intent extras.
    /**
     * Extra keys copied from an incoming broadcast onto mapIntent by panicMessage, shutdownMessage
     * and batteryWarning, under the same names.
     */
    private static final String PANIC = "panic";
    private static final String SHUTDOWN = "shutdown";
    private static final String BATTERY_LEVEL = "batteryLevel"; // also Intent extras.
    /**
     * Field names in the user's document in the monitors collection: the device ID is written
     * after each successful token fetch, the timestamp marks when the trial began, and vibrate and
     * beep are both created as true.
     */
    private static final String FSDEVICEID = "Monitor Device ID"; // firestore monitor document entry
    private static final String FSTIMESTAMP = "Timestamp"; // firestore monitor document entry
    private static final String FSVIBRATE = "Vibrate"; // firestore monitor document entry
    private static final String FSBEEP = "Beep"; // firestore monitor document entry
    private static final String DEVICEID = "deviceID"; // intent extra
    /**
     * Service ID for Nearby advertising; a discovering device must use the same ID to find this
     * endpoint.
     */
    private static final String SERVICE_ID = "com.bratatia.perisecuretracker"; // for Google Nearby.

    /**
     * Access to share preferences.
     */
    private SharedPreferences prefs;

    /**
     * Code for Google Nearby service's location permission request.
     */
    public static final int LOCATION_REQUEST = 1;

    /**
     * the current time in milliseconds.
     */
    private long time = Calendar.getInstance().getTimeInMillis();

    /**
     * for the trial, either 0 or the time in milliseconds since January 1, 1970 at midnight when the trial started.
     */
    private long start_time;

    /**
     * how many days of the trial left.
     */
    private long remaining_days;

    /**
     * the reference for this user's device document in the firestore "monitors" collection.
     */
    private DocumentReference mMonitorDocRef;

    /**
     * the Intent to continue to Map Activity.
     */
    private Intent mapIntent;

    /**
     * Firebase Authorization current user.
     */
    private FirebaseUser mFirebaseUser;

    /**
     * link to Firebase Authentication.
     */
    private FirebaseAuth mFirebaseAuth;

    /**
     * the user ID.
     */
    private String user_ID;

    /**
     * access to firestore database.
     */
    private FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * this device's ID.
     */
    private String deviceID;

    /**
     * a reference to this Activity for some services.
     */
    private Activity activity;

    /**
     * the scrollable text on the initial user interface.
     */
    private TextView initial_text;

    /**
     * buttons on the initial user interface.
     */
    private Button monitor, configure_nearby_devices;

    /**
     * dialog to guide a user who's trial period has expired.
     */
    private AlertDialog trialExpiredDialog;

    /**
     * dialog to display messages to a user.
     */
    private AlertDialog userMessageDialog;

    /**
     * dialog to display a message before exiting from the app.
     */
    private AlertDialog exitDialog;

    /**
     * The message displayed in the exit dialog.
     */
    private String exitMessage;

    /**
     * the user messages builder.
     */
    private AlertDialog.Builder userMessageDialogBuilder;

    /**
     * exit dialog builder.
     */
    private AlertDialog.Builder exitDialogBuilder;

    /**
     * indicates whether the user message dialog is showing.
     */
    private boolean dialogShowing;

    /**
     * the progress spinner displayed when establishing connection via Google Nearby.
     */
    private ProgressBar spinner;

    /**
     * the preferences editor.
     */
    private SharedPreferences.Editor editor;

    /**
     * Google Nearby client.
     */
    private ConnectionsClient connectionsClient;

    /**
     * Crashlytics manager.
     */
    private FirebaseCrashlytics crashlytics;

    /**
     * used to configure GooglePlay.
     */
    private BillingClient mBillingClient;

    /**
     * skuDetails for this app.
     */
    private SkuDetails skuDetails;

    /**
     * Google Play parameters
     */
    private BillingFlowParams flowParams;

    /**
     * indicates whether this app has been purchased or not.
     */
    private boolean isPurchased = false;

    /**
     * the in-app product ID.
     */
    private String[] productID = {"perisecure_protect"};

    /**
     * indicates whether the play billing setup is complete.
     */
    private boolean billingSetupStarted = false;

    /**
     * listener for the acknowledgement of a purchase.
     */
    private AcknowledgePurchaseResponseListener myAcknowledgePurchaseResponseListener;

    /**
     * Callbacks for payloads exchanged between the two devices.
     */
    private final PayloadCallback payloadCallback = new PayloadCallback() {
        // Called repeatedly while the user-ID payload is sent; the dialogShowing flag lets only
        // the first update show userMessageDialog, and the flag is cleared again when the user
        // dismisses a non-trial message dialog. The dialog shown is whichever one
        // createMessageDialog built last, which onCreate sets up with the devices-configured text.
        @Override
        public void onPayloadTransferUpdate(@NonNull String endpointId, @NonNull PayloadTransferUpdate payloadTransferUpdate) {
            // The isFinishing check avoids attaching a dialog to an activity that is already being
            // torn down.
            if (!dialogShowing && !isFinishing()) {
                userMessageDialog.show();
                dialogShowing = true;
            }
        }

        @Override
        public void onPayloadReceived(@NonNull String s, @NonNull Payload payload) {
            //Not used.
        }
    };

    /**
     * Drives the pairing handshake for the advertising started by the configure button: a
     * confirmation dialog on initiation, the user ID sent on success, and a log entry on
     * disconnect.
     */
    private final ConnectionLifecycleCallback connectionLifecycleCallback = new ConnectionLifecycleCallback() {
        // Both devices are shown the same authentication token, so the user can compare them
        // before accepting; accepting registers payloadCallback for the connection, while
        // cancelling rejects the endpoint.
        @Override
        public void onConnectionInitiated(@NonNull final String endpointId, @NonNull ConnectionInfo info) {
            if (!isFinishing()) {
                new AlertDialog.Builder(InitialActivity.this)
                        .setTitle(getString(R.string.accept_connection_to) + " " + info.getEndpointName())
                        .setMessage(getString(R.string.confirm_match) + " " + info.getAuthenticationToken())
                        .setPositiveButton(getString(R.string.accept), (dialog, which) -> Nearby.getConnectionsClient(InitialActivity.this).acceptConnection(endpointId, payloadCallback))
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> Nearby.getConnectionsClient(InitialActivity.this).rejectConnection(endpointId))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
            // The button and spinner are reset as soon as a connection is initiated, before the
            // user answers the dialog, so a rejected or failed pairing can be retried with another
            // click.
            configure_nearby_devices.setEnabled(true);
            configure_nearby_devices.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
            spinner.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onConnectionResult(@NonNull String endpointId, @NonNull ConnectionResolution resolution) {
            // Only STATUS_OK acts; a rejected or failed connection produces no message and sends
            // nothing.
            switch (resolution.getStatus().getStatusCode()) {
                case ConnectionsStatusCodes.STATUS_OK:
                    // The payload is the Firebase UID encoded with the platform default charset,
                    // sent as a single bytes payload; its progress updates reach
                    // payloadCallback.onPayloadTransferUpdate.
                    Payload payload = Payload.fromBytes(mFirebaseUser.getUid().getBytes());
                    Nearby.getConnectionsClient(InitialActivity.this).sendPayload(endpointId, payload);
                    break;
            }
        }

        @Override
        public void onDisconnected(@NonNull String s) {
            // Disconnection only logs; nothing set during pairing is reset here.
            Log.i(TAG, "onDisconnected: disconnected from the opponent");
        }
    };

    // Handles incoming messages.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Dispatches purely on the number of extras in the broadcast, each message kind carrying a
        // distinct count: 13 goes to setMapLocations, 12 to batteryWarning, 3 to shutdownMessage
        // and 11 to panicMessage, and any other count is ignored. Each of these handlers finishes
        // the activity. The receiver expects every broadcast to carry extras.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras().size() == 13) {
                setMapLocations(intent);
            }
            if (intent.getExtras().size() == 12) {
                batteryWarning(intent);
            }
            if (intent.getExtras().size() == 3) {
                shutdownMessage(intent);
            }
            if (intent.getExtras().size() == 11) {
                panicMessage(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Holds this instance for callbacks that need the Activity itself, such as the settings
        // error toast and launchBillingFlow.
        activity = this;
        // If inflating the layout throws, a toast is shown and setup stops at this point, so the
        // views, preferences, Firebase and billing fields are left unset.
        try {
            setContentView(R.layout.initial_layout);
        } catch (RuntimeException e) {
            Toast.makeText(activity, getString(R.string.install_from_google_play), Toast.LENGTH_LONG).show();
            return;
        }
        initial_text = findViewById(R.id.initial_text);
        // Lets the text view scroll its content within the view's bounds.
        initial_text.setMovementMethod(new ScrollingMovementMethod());

        crashlytics = FirebaseCrashlytics.getInstance();

        // All trial bookkeeping uses this private preferences file; the single editor below is
        // reused for every write, and commit() writes synchronously before the dialog reporting
        // the new count is shown.
        prefs = getSharedPreferences("PeriSecure Alert settings", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // A single builder is reused by createMessageDialog, so every call overwrites its title,
        // message and button and replaces userMessageDialog.
        userMessageDialogBuilder = new AlertDialog.Builder(this);

        // Pre-builds the dialog that payloadCallback shows once pairing transfers the user ID.
        createMessageDialog(getString(R.string.devices_configured), getString(R.string.devices_configured_message));

        spinner = findViewById(R.id.progressBar);

        // Created once and reused: the broadcast handlers add extras to this same Intent before
        // starting MapsActivity.
        mapIntent = new Intent(this, MapsActivity.class);

        configure_nearby_devices = findViewById(R.id.configure_nearby_devices);
        // Advertising starts and the button is greyed out and disabled with the spinner shown;
        // connectionLifecycleCallback.onConnectionInitiated is what re-enables it.
        configure_nearby_devices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAdvertising();
                configure_nearby_devices.setEnabled(false);
                configure_nearby_devices.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray));
                spinner.setVisibility(View.VISIBLE);
            }
        });
        monitor = findViewById(R.id.track_button);
        monitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Purchased users skip every trial check and go straight to the map.
                if (!isPurchased) {
                    time = Calendar.getInstance().getTimeInMillis();
                    // Elapsed time is divided by DAYS in integer arithmetic, so partial days are
                    // dropped: a start 10.5 days ago gives 60 - 10 = 50 remaining days.
                    remaining_days = TRIAL - ((time - start_time) / DAYS);
                    // The trial dialog appears only when the count has fallen below the value last
                    // stored, so it shows once per new day count: with 60 stored and 50 computed,
                    // 50 is stored and the dialog shown; a second click the same day computes 50
                    // again, which is not below 50, and goes straight to the map. Dismissing the
                    // trial dialog itself opens MapsActivity.
                    if (remaining_days > 0 && remaining_days < prefs.getInt(REMAINING_DAYS, TRIAL) && !isFinishing()) {
                        editor.putInt(REMAINING_DAYS, (int) remaining_days);
                        editor.commit();
                        String s = getString(R.string.trial_period_msg) + " " + remaining_days + " " + getString(R.string.days_left);
                        createMessageDialog(getString(R.string.trial_period), s);
                        userMessageDialog.show();
                        return;
                    }
                    // Zero or fewer days left keeps the user here with the expired dialog, whose
                    // Yes button launches the purchase flow.
                    if (remaining_days <= 0) {
                        createTrialExpiredDialog();
                        trialExpiredDialog.show();
                        return;
                    }
                }
                // Reached when the app is purchased, or when days remain but the stored count is
                // already current.
                spinner.setVisibility(View.INVISIBLE);
                startActivity(mapIntent);
                finish();
            }
        });

        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseUser = mFirebaseAuth.getCurrentUser();
        // Without a signed-in user the activity hands over to LoginActivity; the return also skips
        // building the billing client.
        if (mFirebaseUser == null) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
            return;
        } else {
            // User is signed in already - initialize variables.
            user_ID = mFirebaseUser.getUid();
            // The Firestore document is keyed by the user's UID in the monitors collection, so
            // each account has one settings document that every later read and write in this class
            // goes through.
            connectionsClient = Nearby.getConnectionsClient(this);
            mMonitorDocRef = db.collection("monitors").document(user_ID);
            // Starts false so the first payload update after pairing can show the
            // devices-configured dialog.
            dialogShowing = false;
        }

        if(!isFinishing()) {
            // enablePendingPurchases lets purchases arrive in the PENDING state, which
            // handlePurchase reports to the user without granting access.
            mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
            // Passed to acknowledgePurchase in handlePurchase; an OK acknowledgement sets
            // isPurchased, which handlePurchase has already done for a PURCHASED purchase.
            myAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Purchase is successful - set variable to true.
                        isPurchased = true;
                    }
                }
            };
        }
    }

    /**
     * Only a denied LOCATION_REQUEST shows the rationale; an empty grantResults array, as
     * delivered when the request is interrupted, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isLocationPermission = (requestCode == LOCATION_REQUEST);
        if (isLocationPermission && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showPermissionsRationale(isLocationPermission, getString(R.string.location_permission_denied), getString(R.string.location_permission_message));
        }
    }

    /**
     * Show rationale for permission.
     * @param isLocation if the permission is for location.
     * @param title the title of the dialog.
     * @param message the body of the dialog.
     */
    private void showPermissionsRationale(final boolean isLocation, String title, String message) {
        // Dismissing a location rationale calls clearApplicationUserData, which erases all of this
        // app's local data, including the trial preferences, and kills the app. For any other
        // rationale the button only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        if(isLocation) {
                            // clear the app's data so that permission is requested again.
                            ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                            Objects.requireNonNull(activityManager).clearApplicationUserData();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Advertising for Nearby Connections. This way peers can find host.
     */
    private void startAdvertising() {
        // P2P_STAR lets this device act as a hub that can accept connections from several
        // discovering devices at once. The advertised endpoint name is the app name, which the
        // peer sees; success and failure of advertising are not acted on, and pairing continues
        // only through connectionLifecycleCallback.
        AdvertisingOptions advertisingOptions = new AdvertisingOptions.Builder().setStrategy(Strategy.P2P_STAR).build();
        Nearby.getConnectionsClient(this)
                .startAdvertising(getString(R.string.app_name), SERVICE_ID, connectionLifecycleCallback, advertisingOptions)
                .addOnSuccessListener(
                        (Void unused) -> {
                            // nothing needs be done here
                        })
                .addOnFailureListener(
                        (Exception e) -> {
                            // nothing needs be done here
                        });
    }

    /**
     * Continue to the maps activity.
     * @param intent the intent that started this method.
     */
    private void setMapLocations(Intent intent) {

        // Opens the map screen without copying any extra from the broadcast, unlike the three
        // handlers below.
        startActivity(mapIntent);
        finish();
    }

    /**
     * Continue to map activity with warning message.
     * @param intent the intent that started this method.
     */
    private void batteryWarning(Intent intent) {
        // The battery level travels under the same key on mapIntent to MapsActivity; finish()
        // closes this screen so Back from the map does not return here.
        mapIntent.putExtra(BATTERY_LEVEL, intent.getStringExtra(BATTERY_LEVEL));
        startActivity(mapIntent);
        finish();
    }

    /**
     * Continue to map activity with panic message.
     * @param intent the intent that started this method.
     */
    private void panicMessage(Intent intent) {
        // Same forwarding as batteryWarning, for the panic extra.
        mapIntent.putExtra(PANIC, intent.getStringExtra(PANIC));
        startActivity(mapIntent);
        finish();
    }

    /**
     * The monitor device is shutting down, continue to map activity.
     * @param intent the intent that started this method.
     */
    private void shutdownMessage(Intent intent) {
        // Same forwarding as batteryWarning, for the shutdown extra.
        mapIntent.putExtra(SHUTDOWN, intent.getStringExtra(SHUTDOWN));
        startActivity(mapIntent);
        finish();
    }

    /**
     * Mirrors onStart: advertising stops and the receiver is unregistered whenever the activity
     * leaves the foreground, so broadcasts arriving while it is stopped are not handled here.
     */
    @Override
    public void onStop() {
        super.onStop();
        connectionsClient.stopAdvertising();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Billing is reconnected on each start, so purchase history and SKU details are queried
        // again every time the screen becomes visible.
        startGooglePlayConnection();
        // Registers this activity to receive Firebase Messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("PeriSecureNotificationData"));
        // Get device ID from Firebase.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed token fetch stops here, so neither is the device ID saved nor are the
            // settings read, and start_time stays unchanged for this visit.
            if (!task.isSuccessful()) {
                Toast.makeText(InitialActivity.this, getText(R.string.firebase_unavailable) + " " + task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            // updateDeviceID and getSettings run concurrently; for a first-time user the update
            // fails with NOT_FOUND and getSettings creates the document, so the token must be in
            // the deviceID field before getSettings runs for createUserDocument to include it.
            deviceID = task.getResult();
            updateDeviceID(deviceID);
            getSettings();
        });
    }

    /**
     * Write device ID to firestore.
     * @param deviceID the firebase device ID.
     */
    private void updateDeviceID(String deviceID) {
        // update only changes an existing document, so for a new account it fails with NOT_FOUND;
        // that case stays silent because createUserDocument writes the ID, and any other failure
        // is shown in a toast.
        mMonitorDocRef.update(FSDEVICEID, deviceID)
                .addOnSuccessListener(
                        (Void aVoid) -> {
                            // nothing needs be done here
                        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if(((FirebaseFirestoreException)e).getCode() == FirebaseFirestoreException.Code.NOT_FOUND) {
                            // No-op, the document does not exist yet; getSettings() creates it.
                        } else {
                            Toast.makeText(InitialActivity.this, getText(R.string.error_getting_data) + " " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Sign-out ends the Firebase session and, when LoginActivity holds a Google sign-in
        // client, that session too, before returning to LoginActivity and finishing this screen.
        if (id == R.id.sign_out_menu) {
            mFirebaseAuth.signOut();
            if (LoginActivity.mGoogleSignInClient != null) {
                LoginActivity.mGoogleSignInClient.signOut();
            }
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Create this user's phone document in firestore and set message alerts to true for both "vibrate" and "beep".
     */
    private void createUserDocument() {
        // Writes the full document with set(), replacing any existing content. FSTIMESTAMP takes
        // the time field, which holds the moment this activity was constructed unless a
        // track-button click has since updated it, and that value becomes the trial start read
        // back by getSettings.
        Map<String, Object> data = new HashMap<>();
        data.put(FSDEVICEID, deviceID);
        data.put(FSVIBRATE, true);
        data.put(FSBEEP, true);
        data.put(FSTIMESTAMP, time);
        mMonitorDocRef.set(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // On success a non-purchaser's trial starts now: start_time matches the
                        // stored timestamp, the stored count is reset to TRIAL, and the trial
                        // dialog reports the full 60 days. Dismissing that dialog opens
                        // MapsActivity because its title is the trial-period title.
                        if(!isPurchased) {
                            start_time = time;
                            editor.putInt(REMAINING_DAYS, TRIAL);
                            editor.commit();
                            if(!isFinishing()) {
                                String s = getString(R.string.trial_period_msg) + " " + TRIAL + " " + getString(R.string.days_left);
                                createMessageDialog(getString(R.string.trial_period), s);
                                userMessageDialog.show();
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error writing document", e);
                    }
                });
    }

    /**
     * Retrieve user settings and configuration from firestore.
     */
    private void getSettings() {
        // Reads the user's document once per successful token fetch. An existing document supplies
        // start_time from FSTIMESTAMP, which Firestore returns as a Long because it was written
        // from a long; a missing one is created with a fresh trial. Read failures are shown and
        // logged to Crashlytics, leaving start_time as it was.
        mMonitorDocRef.get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot savedData = task.getResult();
                            if(savedData.exists()) {
                                start_time = (Long) savedData.get(FSTIMESTAMP);
                            } else {
                                createUserDocument();
                            }
                        } else {
                            Toast.makeText(activity, getString(R.string.error_getting_settings) + " " + task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            crashlytics.log("getSettings() error" + task.getException());
                        }
                    }
                });
    }

    /**
     * Dialog to inform user that the 60 day use trial has expired.
     */
    private void createTrialExpiredDialog() {
        // Built anew on each expired-trial click. The dialog cannot be cancelled by Back or an
        // outside touch, so the user must answer Yes or No.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.trial_expired));

        builder.setMessage(getString(R.string.trial_expired_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // launchBillingFlow uses the flowParams prepared by querySkuDetailsAsync
                        // in startGooglePlayConnection. An OK result adds no toast here because
                        // the outcome of the flow arrives later in onPurchasesUpdated;
                        // ITEM_ALREADY_OWNED grants access at once and SERVICE_DISCONNECTED starts
                        // a reconnection.
                        int billingResponseCode = mBillingClient.launchBillingFlow(activity, flowParams).getResponseCode();
                        switch (billingResponseCode) {
                            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                Toast.makeText(getApplicationContext(),getText(R.string.billing_unavailable),Toast.LENGTH_LONG).show();
                                break;
                            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                                Toast.makeText(getApplicationContext(),getText(R.string.developer_error),Toast.LENGTH_LONG).show();
                                break;
                            case BillingClient.BillingResponseCode.ERROR:
                                Toast.makeText(getApplicationContext(),getText(R.string.error),Toast.LENGTH_LONG).show();
                                break;
                            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                                Toast.makeText(getApplicationContext(),getText(R.string.feature_not_supported),Toast.LENGTH_LONG).show();
                                break;
                            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                                isPurchased = true;
                                break;
                            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                                Toast.makeText(getApplicationContext(),getText(R.string.item_not_owned),Toast.LENGTH_LONG).show();
                                break;
                            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                                Toast.makeText(getApplicationContext(),getText(R.string.item_unavailable),Toast.LENGTH_LONG).show();
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                Toast.makeText(getApplicationContext(),getText(R.string.service_disconnected),Toast.LENGTH_LONG).show();
                                startGooglePlayConnection();
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                                Toast.makeText(getApplicationContext(),getText(R.string.service_timeout),Toast.LENGTH_LONG).show();
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                Toast.makeText(getApplicationContext(),getText(R.string.service_unavailable),Toast.LENGTH_LONG).show();
                                break;
                            case BillingClient.BillingResponseCode.USER_CANCELED:
                                // Indicates on InitialActivity that the user canceled the billing flow.
                                Toast.makeText(getApplicationContext(),getText(R.string.user_canceled),Toast.LENGTH_LONG).show();
                                break;
                        }
                        // The dialog closes whatever the response, so the user taps the track
                        // button again to re-check access.
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        trialExpiredDialog = builder.create();
    }

    /**
     * Connect this app to the Google Play service.
     */
    private void startGooglePlayConnection() {
        // Connects billing and, on OK, looks for a past purchase of the product before fetching
        // its SKU details. A disconnect, whether reported here or by the SKU response below, leads
        // to another startConnection call.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                int billingResponseCode = billingResult.getResponseCode();
                if(billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list) {
                            // A null history list triggers a fresh connection and query instead of
                            // treating the product as unpurchased.
                            if(list == null) {
                                // queryPurchaseHistoryAsync() failed - retry the connection.
                                startGooglePlayConnection();
                                return;
                            }
                            // Only the first SKU of each record is compared. After the loop,
                            // product holds the matching SKU if one was found, otherwise the first
                            // SKU of the last record; with history [x, p] it stops at index 1 on
                            // p. For an empty history product stays null, and the size check below
                            // is evaluated first, so equals is never called on it.
                            String product = null;
                            for(int i = 0; i < list.size(); i++) {
                                product = list.get(i).getSkus().get(0);
                                if(product.equals(productID[0])) {
                                    // The item previously purchased.
                                    break;
                                }
                            }
                            // A matching record marks the app purchased and skips the SKU query,
                            // so flowParams is not prepared on this path.
                            if(list.size() > 0 && product.equals(productID[0])) {
                                // The user has purchased the item previously.
                                isPurchased = true;
                                return;
                            } else {

                                // Otherwise the product's SKU details are requested, since the
                                // billing flow parameters for a later purchase are built from
                                // them.
                                List<String> skuList = new ArrayList<>();
                                skuList.add(productID[0]);
                                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                                mBillingClient.querySkuDetailsAsync(params.build(),
                                        new SkuDetailsResponseListener() {
                                            @Override
                                            public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                                             List<SkuDetails> skuDetailsList) {
                                                // Each non-OK code produces a toast;
                                                // ITEM_ALREADY_OWNED also marks the app purchased
                                                // and SERVICE_DISCONNECTED reconnects.
                                                int skuDetailsResponseCode = billingResult.getResponseCode();
                                                switch (skuDetailsResponseCode) {
                                                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                                        Toast.makeText(InitialActivity.this, getText(R.string.billing_unavailable), Toast.LENGTH_LONG).show();
                                                        break;
                                                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                                                        Toast.makeText(InitialActivity.this, getText(R.string.developer_error), Toast.LENGTH_LONG).show();
                                                        break;
                                                    case BillingClient.BillingResponseCode.ERROR:
                                                        Toast.makeText(InitialActivity.this, getText(R.string.error), Toast.LENGTH_LONG).show();
                                                        break;
                                                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                                                        Toast.makeText(InitialActivity.this, getText(R.string.feature_not_supported), Toast.LENGTH_LONG).show();
                                                        break;
                                                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                                                        Toast.makeText(InitialActivity.this, getText(R.string.item_already_owned), Toast.LENGTH_LONG).show();
                                                        isPurchased = true;
                                                        break;
                                                    case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                                                        Toast.makeText(InitialActivity.this, getText(R.string.item_not_owned), Toast.LENGTH_LONG).show();
                                                        break;
                                                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                                                        Toast.makeText(InitialActivity.this, getText(R.string.item_unavailable), Toast.LENGTH_LONG).show();
                                                        break;
                                                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                                        // Play Store service is not connected now - potentially transient state.
                                                        // Try to reconnect.
                                                        Toast.makeText(InitialActivity.this, getText(R.string.service_disconnected), Toast.LENGTH_LONG).show();
                                                        startGooglePlayConnection();
                                                        break;
                                                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                                                        Toast.makeText(InitialActivity.this, getText(R.string.service_timeout), Toast.LENGTH_LONG).show();
                                                        break;
                                                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                                        Toast.makeText(InitialActivity.this, getText(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                                                        break;
                                                    case BillingClient.BillingResponseCode.USER_CANCELED:
                                                        // Indicates that the user canceled the billing flow.
                                                        Toast.makeText(InitialActivity.this, getText(R.string.user_canceled), Toast.LENGTH_LONG).show();
                                                        break;
                                                    case BillingClient.BillingResponseCode.OK:
                                                        // Only a non-empty list with a non-null first entry
                                                        // yields usable details; that entry, the single
                                                        // requested product, sets flowParams and
                                                        // billingSetupStarted for the expired-trial dialog.
                                                        if (skuDetailsList != null && skuDetailsList.size() > 0 && skuDetailsList.get(0) != null) {
                                                            skuDetails = skuDetailsList.get(0);
                                                            flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                                            billingSetupStarted = true;
                                                        } else {
                                                            // No SKU details.
                                                            Toast.makeText(InitialActivity.this, getText(R.string.error), Toast.LENGTH_LONG).show();
                                                            // An empty or null list shows a generic error and
                                                            // records the list in Crashlytics for diagnosis.
                                                            if(skuDetailsList != null) {
                                                                crashlytics.log("skuDetailsList: " + skuDetailsList.toString());
                                                            } else {
                                                                crashlytics.log("skuDetailsList is null");
                                                            }
                                                        }
                                                        break;
                                                }
                                            }
                                        });
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects as soon as the service drops, through the same setup and history
                // query.
                startGooglePlayConnection();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving directly; the exit dialog is rebuilt on
        // each press with the current message.
        exitMessage = getString(R.string.want_to_exit);
        createExitDialog(exitMessage);
        exitDialog.show();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // OK delivers the purchases from the flow launched in the expired-trial dialog and each
        // one is handled; ITEM_ALREADY_OWNED grants access without a purchase object, while
        // cancellation and other codes are only logged.
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Ignore canceling the purchase dialog here.
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            isPurchased = true;
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
        }
    }

    /**
     * Implemented to meet Google Play's purchase requirement.
     * @param purchase the purchase made.
     */
    private void handlePurchase(Purchase purchase) {
        // A PURCHASED purchase grants access immediately, before the acknowledgement completes,
        // and an acknowledgement is sent only when Google Play has not recorded one yet, so
        // repeated deliveries of the same purchase are not acknowledged twice. A PENDING purchase
        // only shows a toast and leaves isPurchased unchanged until a later update reports it as
        // PURCHASED.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            isPurchased = true;
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, myAcknowledgePurchaseResponseListener);
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // Tell the user that the purchase is pending.
            Toast.makeText(getApplicationContext(),getString(R.string.purchase_pending),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialog for use when exiting the app.
     * @param message the message to be displayed.
     */
    private void createExitDialog(String message) {
        // Rebuilt on every call with a fresh builder; it cannot be cancelled by Back or an outside
        // touch, so Yes, which finishes the activity, and No, which closes the dialog, are the
        // only ways out.
        exitDialogBuilder = new AlertDialog.Builder(this);

        exitDialogBuilder.setTitle(getString(R.string.exit_app));

        exitDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        exitDialog = exitDialogBuilder.create();
    }

    /**
     * Alert dialog provides a "dismiss" button with a simple message. If the title is "Trial period", dismissing continues to the maps activity.
     * @param title the title.
     * @param message the message.
     */
    private void createMessageDialog(String title, String message) {
        // Because the builder is shared, each call replaces the previous title, message and button
        // before creating a new userMessageDialog.
        userMessageDialogBuilder.setTitle(title);

        // The message is parsed as HTML in legacy mode, so string resources passed here may carry
        // markup such as line breaks or bold text.
        userMessageDialogBuilder.setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The title captured for this dialog decides what dismissing does: the
                        // trial-period dialog continues to MapsActivity, while any other dialog
                        // clears dialogShowing so payloadCallback can show it again. The dialog is
                        // not cancellable, so this button is the only path that resets the flag.
                        if(title.equals(getString(R.string.trial_period))) {
                            spinner.setVisibility(View.INVISIBLE);
                            startActivity(mapIntent);
                            finish();
                        } else {
                            dialogShowing = false;
                            dialog.dismiss();
                        }

                    }
                });

        userMessageDialog = userMessageDialogBuilder.create();
    }
}
