/*
 * Offers two ways to sign in, a Google account or a link sent by email, and hands a signed-in user
 * on to the next screen. onCreate builds the Google client, the email-link settings and a dialog
 * that saves the typed address in shared preferences before Firebase sends the link. onStart then
 * pairs that saved address with the link carried in the launching intent's data to finish sign-in
 * and open MapsActivity. The Google path runs from onClick through gmailSignIn and
 * onActivityResult to firebaseAuthWithGoogle, which on success calls launchNextActivity and opens
 * InitialActivity. Both paths log analytics through sendFirebaseEvent, which needs
 * mFirebaseAnalytics from onCreate.
 */
package com.bratatia.perisecuretracker;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    /**
     * Each event constant is paired with a key constant; sendFirebaseEvent logs the event with one
     * string parameter stored under that key.
     */
    private static final String FIREBASE_LOGINACTIVITY_EVENT="perisecuretracker_firebase_login_event";
    private static final String FIREBASE_LOGIN_KEY="perisecuretracker_firebase_login_key";
    private static final String FIREBASE_GOOGLE_AUTH_EVENT="perisecuretracker_firebase_google_auth";
    private static final String FIREBASE_GOOGLE_AUTH_KEY="perisecuretracker_google_auth_id";
    private static final String FIREBASE_GOOGLE_AUTH_RESULT_KEY="perisecuretracker_google_auth_result";
    private static final String FIREBASE_GOOGLE_LAUNCH_EVENT="perisecuretracker_firebase_google_launch";
    private static final String FIREBASE_GOOGLE_LAUNCH_KEY="perisecuretracker_firebase_google_launch_key";
    private static final String GOOGLE_SIGNIN_EVENT="perisecuretracker_google_signin_event";
    private static final String SIGNIN_RESULT_KEY="perisecuretracker_signin_exception";
    private static final String EMAIL_SENT_EVENT="email_sent_event";
    private static final String EMAIL_SENT_KEY="email_address";

    /**
     * Opened in onCreate and again in launchNextActivity under the same file name, so both see the
     * saved sign-in address and the per-user flags.
     */
    private SharedPreferences settings;
    /**
     * Set in launchNextActivity and used to build the per-user preference key "FIRST_TIME." plus
     * the uid.
     */
    private String user_ID;
    private FirebaseAnalytics mFirebaseAnalytics;

    private TextView welcome;

    /**
     * Comes from the launching intent's data; it is set to null again when an email-link sign-in
     * fails, so that link is not retried.
     */
    private String emailLink;
    private String signinEmail;
    /**
     * Preference key for the address typed in the email dialog; onStart reads it back and will not
     * try a link sign-in while it is empty.
     */
    private static final String SIGNIN_EMAIL = "signin_email_link";
    /**
     * Set as the URL in the ActionCodeSettings that go out with each sign-in link.
     */
    private static final String DYNAMIC_LINK = "https://links.example/signin";

    /**
     * Built once in onCreate and reused: the email button shows it, and it is dismissed by the
     * cancel button or once a link has been sent.
     */
    AlertDialog signinAlert;

    /**
     * Ready as soon as the activity is constructed; onStart uses it to check and complete
     * email-link sign-in, and launchNextActivity assigns it again.
     */
    private FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();

    /**
     * Google sign-in status code for a sign-in the user cancelled; the activity then finishes
     * instead of showing an error toast.
     */
    private static final int SIGN_IN_CANCELLED = 12501;

    /**
     * Assigned only at the end of onCreate; onStart, the dialog's continue handler and
     * firebaseAuthWithGoogle all read it, so each depends on onCreate having run to completion.
     */
    private FirebaseAuth mAuth;

    /**
     * Request code that gmailSignIn passes to startActivityForResult and that onActivityResult
     * checks before it reads the result.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Saved by firebaseAuthWithGoogle before the Firebase sign-in, so launchNextActivity can copy
     * its display name and photo URL.
     */
    private GoogleSignInAccount googleAccount;
    public static GoogleSignInClient mGoogleSignInClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // When the package lookup fails, onCreate returns at this point, before analytics,
        // preferences, click listeners, the dialog and mAuth are set up.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String versionName = pinfo.versionName;
            TextView version=findViewById(R.id.version);
            version.setText(getString(R.string.version) + " " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TAG", "PackageManager error: " +e.getLocalizedMessage());
            return;
        }

        // Initialize Firebase Analytics
        FirebaseApp.initializeApp(this);
        // Must be set before any sendFirebaseEvent call, since that method logs through this
        // field.
        mFirebaseAnalytics=FirebaseAnalytics.getInstance(this);
        sendFirebaseEvent(FIREBASE_LOGINACTIVITY_EVENT, FIREBASE_LOGIN_KEY,
                "Starting LoginActivity.");

        settings = getSharedPreferences("PeriSecure Locator settings", MODE_PRIVATE);

        // Set click listeners
        findViewById(R.id.signInButton).setOnClickListener(this);
        findViewById(R.id.emailSignInButton).setOnClickListener(this);

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Static, so the client outlives this activity and other classes can reach it; it holds
        // the application's context, not this activity's.
        mGoogleSignInClient = GoogleSignIn.getClient(getApplicationContext(), gso);

        // Sign-in link settings: the link is handled by this app
        ActionCodeSettings actionCodeSettings =
                ActionCodeSettings.newBuilder()
                        .setUrl(DYNAMIC_LINK)
                        .setHandleCodeInApp(true)
                        .setAndroidPackageName(BuildConfig.APPLICATION_ID, true, "1")
                        .build();

        // The dialog's content view is inflated with a null parent because the dialog supplies its
        // own container when the view is set.
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.email_signin, null);

        final EditText emailAddress=view.findViewById(R.id.email_text);

        Button continue_prompt=view.findViewById(R.id.continue_prompt);
        continue_prompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field leaves the dialog open and sends nothing; input that is only
                // spaces still has a nonzero length and goes through.
                if (emailAddress.getText().toString().length()==0) {
                    return;
                }
                signinEmail=emailAddress.getText().toString();
                // commit writes synchronously, so the address is stored before the link request
                // goes out; onStart needs it later to finish sign-in.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(SIGNIN_EMAIL, signinEmail);
                editor.commit();
                mAuth.sendSignInLinkToEmail(signinEmail, actionCodeSettings)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    sendFirebaseEvent(EMAIL_SENT_EVENT, EMAIL_SENT_KEY, signinEmail);
                                    signinAlert.dismiss();
                                    Toast.makeText(LoginActivity.this,getString(R.string.email_confirmation_sent),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    // A failed task throws a RuntimeExecutionException from
                                    // getResult, so the catch branch is the one that builds this
                                    // toast from the exception's message.
                                    try {
                                        Toast.makeText(LoginActivity.this,getString(R.string.email_link_error)+
                                                String.valueOf(task.getResult()), Toast.LENGTH_LONG).show();
                                    } catch (RuntimeException e) {
                                        Toast.makeText(LoginActivity.this,getString(R.string.email_link_error)+
                                                e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
            }
        });
        Button cancel_prompt=view.findViewById(R.id.cancel_prompt);
        cancel_prompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signinAlert.dismiss();
            }
        });
        alert_builder.setView(view);
        // The same dialog instance and its text field are kept, so an address typed earlier is
        // still there when the dialog is opened again.
        signinAlert=alert_builder.create();

        mAuth = FirebaseAuth.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        // updateUI only hides the progress dialog, so the current user has no effect here.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        updateUI(currentUser);

        Intent intent = getIntent();

        // emailLink persists across onStart calls, so a link from an earlier intent can be tried
        // again when the activity restarts, until it fails.
        if(intent.getData() != null) {
            // Intent data that is present replaces any earlier link; an intent without data keeps
            // the previous link.
            emailLink = intent.getData().toString();
        }

        // Confirm the link is a sign-in with email link.
        if (emailLink != null && emailLink.length() != 0
                && settings.getString(SIGNIN_EMAIL,"").length() != 0
                && mFirebaseAuth.isSignInWithEmailLink(emailLink)) {
            // The client SDK will parse the code from the link for you.
            mFirebaseAuth.signInWithEmailLink(settings.getString(SIGNIN_EMAIL,""), emailLink)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            // For example, the user types an address, which is saved; opening the
                            // emailed link relaunches this activity with the link as its data,
                            // onStart finds both values non-empty, and success opens MapsActivity
                            // instead of InitialActivity.
                            if (task.isSuccessful()) {
                                Intent mapsIntent = new Intent(LoginActivity.this, MapsActivity.class);
                                startActivity(mapsIntent);
                                finish();

                            } else {
                                Log.d(TAG, "Error detected signing in with email link: "
                                        + task.getException());
                                Toast.makeText(LoginActivity.this, getString(R.string.login_error) + " "
                                        + task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                // Both the field and the intent data are cleared, so the next
                                // onStart has no link and skips this sign-in attempt.
                                emailLink = null;
                                getIntent().setData(null);
                            }
                        }
                    });


        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are ignored here apart from the call to super.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                // Google Sign In failed, update UI appropriately
                if (e.getStatusCode() == SIGN_IN_CANCELLED)
                {
                    // A cancelled sign-in closes the login screen without a toast or analytics event.
                    finish();
                } else
                {
                    // Any status other than cancellation shows the status text, logs the exception
                    // message and hides the progress dialog.
                    Toast.makeText(this, getString(R.string.login_error) + " " + e.getStatus().toString(),
                            Toast.LENGTH_LONG).show();
                    sendFirebaseEvent(GOOGLE_SIGNIN_EVENT,SIGNIN_RESULT_KEY,e.getMessage());
                    updateUI(null);
                }
            }
        }
    }

    /**
     * The progress dialog shown here is hidden in the completion listener on both success and
     * failure.
     */
    private void firebaseAuthWithGoogle(final GoogleSignInAccount account) {
        sendFirebaseEvent(FIREBASE_GOOGLE_AUTH_EVENT, FIREBASE_GOOGLE_AUTH_KEY, account.getId());
        showProgressDialog();
        googleAccount=account;

        // Only the ID token requested in the sign-in options is passed; the access token argument
        // is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        // Passing the activity scopes the listener to it, so the listener is removed when the
        // activity stops.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            sendFirebaseEvent(FIREBASE_GOOGLE_AUTH_EVENT, FIREBASE_GOOGLE_AUTH_RESULT_KEY,
                                    "Success");
                            launchNextActivity();
                        } else {
                            // If sign in fails, display a message to the user.
                            sendFirebaseEvent(FIREBASE_GOOGLE_AUTH_EVENT, FIREBASE_GOOGLE_AUTH_RESULT_KEY,
                                    task.getException().getMessage());
                            // The snackbar is anchored to the main_layout view of this activity's
                            // layout.
                            Snackbar.make(findViewById(R.id.main_layout), "Authentication Failed.",
                                    Snackbar.LENGTH_SHORT).show();
                            updateUI(null);
                        }
                        hideProgressDialog();
                    }
                });
    }

    private void launchNextActivity() {
        mFirebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser=mFirebaseAuth.getCurrentUser();
        // A user with no display name gets the Google account's name and photo; the update runs in
        // the background and its result is not waited for before the next screen starts.
        if (currentUser.getDisplayName()==null || currentUser.getDisplayName().length()==0) {
            currentUser
                    .updateProfile(new UserProfileChangeRequest.Builder()
                            .setDisplayName(googleAccount.getDisplayName())
                            .setPhotoUri(googleAccount.getPhotoUrl()).build());
        }
        user_ID=currentUser.getUid();
        settings = getSharedPreferences("PeriSecure Locator settings", MODE_PRIVATE);
        // The flag defaults to true, so for uid "abc" with no stored "FIRST_TIME.abc" entry the
        // event records "true".
        sendFirebaseEvent(FIREBASE_GOOGLE_LAUNCH_EVENT, FIREBASE_GOOGLE_LAUNCH_KEY,
                String.valueOf(settings.getBoolean("FIRST_TIME."+user_ID, true)));
        Intent mapsIntent = new Intent(this, InitialActivity.class);
        startActivity(mapsIntent);
        // Finishing removes the login screen from the back stack, so Back from InitialActivity
        // does not return here.
        finish();
    }

    /**
     * Logs one event with a single string parameter; it needs mFirebaseAnalytics to be set in
     * onCreate.
     */
    public void sendFirebaseEvent(String event, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    /**
     * The user argument is ignored; callers pass null after failures, and the only effect is
     * hiding the progress dialog.
     */
    private void updateUI(FirebaseUser user) {
        hideProgressDialog();
    }

    /**
     * Uses the static client built in onCreate; the result comes back through onActivityResult
     * under RC_SIGN_IN.
     */
    private void gmailSignIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onClick(View v) {
        // The two id checks are independent ifs; a view with neither id does nothing.
        int i = v.getId();
        if (i == R.id.signInButton) {
            gmailSignIn();
        }
        if (i == R.id.emailSignInButton)
            signinAlert.show();
    }
}
