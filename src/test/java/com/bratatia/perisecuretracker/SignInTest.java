/*
 * Covers signing in: InitialActivity sends a signed-out user to LoginActivity. The Google account
 * picker is answered with an Intent holding email, name, photo and token extras. An email link is
 * cut from the FirebaseAuth log and opened as a view Intent. The sign-out menu is also checked.
 * Every test begins signed out.
 */
package com.bratatia.perisecuretracker;

import static com.bratatia.perisecuretracker.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final FirebaseAuth auth = FirebaseAuth.getInstance();

    /**
     * Runs before each test, so no user is signed in when a test begins.
     */
    @Before
    public void signedOut() {
        auth.signOut();
    }

    /** Opens LoginActivity, taps the Google button and answers the account picker. */
    private LoginActivity pick(int resultCode, Intent answer) {
        // Tapping the Google button starts the picker; its answer goes back to the same login
        // screen, and idle lets the sign-in finish.
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.signInButton).performClick();
        Intent picker = next(login);
        shadowOf(login).receiveResult(picker, resultCode, answer);
        idle();
        return login;
    }

    /**
     * The photo address is built from the name.
     */
    private static Intent account(String email, String name, String token) {
        return new Intent().putExtra("email", email).putExtra("displayName", name)
                .putExtra("photoUrl", "https://photos.example/" + name).putExtra("idToken", token);
    }

    @Test
    public void gateOpensLoginWhichShowsTheVersion() {
        // Signed out, InitialActivity starts LoginActivity and finishes.
        InitialActivity initial = start(InitialActivity.class, null);
        Intent login = next(initial);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(initial.isFinishing());
        TextView version = start(LoginActivity.class, login).findViewById(R.id.version);
        assertEquals("Version 1.42", version.getText().toString());
    }

    @Test
    public void googleAccountSignsInFillsAnEmptyProfileAndOpensTheInitialScreen() {
        String token = UUID.randomUUID().toString();
        // The first sign-in fills the empty name and photo from the account and opens
        // InitialActivity.
        LoginActivity login = pick(Activity.RESULT_OK, account("ann@example.com", "Ann", token));
        FirebaseUser user = auth.getCurrentUser();
        assertEquals("Ann", user.getDisplayName());
        assertEquals(Uri.parse("https://photos.example/Ann"), user.getPhotoUrl());
        assertEquals(InitialActivity.class.getName(), opened(login));
        assertTrue(login.isFinishing());

        auth.signOut();
        // The same token returns the same user, and the name "Other" does not replace "Ann": only
        // an empty profile is filled.
        pick(Activity.RESULT_OK, account("ann@example.com", "Other", token));
        assertSame(user, auth.getCurrentUser());
        assertEquals("Ann", user.getDisplayName());
    }

    @Test
    public void backingOutOfThePickerClosesLogin() {
        // Backing out closes login with no user.
        assertTrue(pick(Activity.RESULT_CANCELED, null).isFinishing());
        assertNull(auth.getCurrentUser());
    }

    @Test
    public void otherPickerErrorShowsTheStatus() {
        // An OK answer with no extras is an error: the toast shows login_error plus the status,
        // and login stays open.
        LoginActivity login = pick(Activity.RESULT_OK, new Intent());
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast.startsWith(login.getString(R.string.login_error) + " Status{") && toast.contains("12500"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void refusedCredentialShowsAuthenticationFailed() {
        // A null token is refused: the screen shows the failure and starts nothing.
        LoginActivity login = pick(Activity.RESULT_OK, account("cy@example.com", "Cy", null));
        assertNull(auth.getCurrentUser());
        assertTrue(screen(login).contains("Authentication Failed."));
        assertNull(next(login));
    }

    @Test
    public void emailLinkSignsInWithTheRightCodeOnly() {
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.emailSignInButton).performClick();
        AlertDialog prompt = dialog();
        // With the email field empty, continue keeps the prompt open and nothing is logged by
        // FirebaseAuth.
        prompt.findViewById(R.id.continue_prompt).performClick();
        idle();
        assertTrue(prompt.isShowing());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAuth").isEmpty());

        ((EditText) prompt.findViewById(R.id.email_text)).setText("dee@example.com");
        prompt.findViewById(R.id.continue_prompt).performClick();
        idle();
        assertFalse(prompt.isShowing());
        assertEquals(login.getString(R.string.email_confirmation_sent), ShadowToast.getTextOfLatestToast());
        String mail = ShadowLog.getLogsForTag("FirebaseAuth").get(0).msg;
        // The link is cut out of the logged mail, starting at the sign-in prefix.
        String link = mail.substring(mail.indexOf("https://links.example/signin"));

        // Replacing oobCode gives a link that signs no one in and starts nothing.
        Intent wrong = new Intent(Intent.ACTION_VIEW, Uri.parse(link.replaceAll("oobCode=.*", "oobCode=wrong")));
        assertNull(next(start(LoginActivity.class, wrong)));
        assertNull(auth.getCurrentUser());

        // The real link signs in and goes straight to MapsActivity.
        LoginActivity opened = start(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertNotNull(auth.getCurrentUser());
        assertEquals(MapsActivity.class.getName(), opened(opened));
    }

    @Test
    public void signOutMenuSignsOutAndOpensLogin() {
        signIn();
        InitialActivity initial = start(InitialActivity.class, null);
        // The sign-out menu item signs out and opens LoginActivity.
        shadowOf(initial).clickMenuItem(R.id.sign_out_menu);
        assertNull(auth.getCurrentUser());
        assertEquals(LoginActivity.class.getName(), opened(initial));
    }
}
