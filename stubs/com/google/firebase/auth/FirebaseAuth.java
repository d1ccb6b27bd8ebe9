/*
 * Stand-in for Firebase Authentication (firebase-auth), a sign-in service that is not served here.
 * Users live in this process: one signed-in user at a time, the same user for the same ID token
 * or e-mail address. There is no mail server: a sign-in link is written to Android's log as the
 * mail that would be sent.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final String TAG = "FirebaseAuth";
    private static final String CODE = "oobCode";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** users by "token:" + ID token or "email:" + address. */
    private final Map<String, FirebaseUser> users = new HashMap<>();
    /** the address that each unused link code was made for. */
    private final Map<String, String> linkCodes = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.idToken == null) {
            return Tasks.forException(new IllegalArgumentException("The credential carries no ID token."));
        }
        return signIn("token:" + credential.idToken);
    }

    public Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings settings) {
        String code = UUID.randomUUID().toString();
        linkCodes.put(code, email);
        String link = Uri.parse(settings.url).buildUpon().appendQueryParameter(CODE, code).build().toString();
        Log.i(TAG, "Mail to " + email + ": sign in with " + link);
        return Tasks.forResult(null);
    }

    public boolean isSignInWithEmailLink(String link) {
        return Uri.parse(link).getQueryParameter(CODE) != null;
    }

    public Task<AuthResult> signInWithEmailLink(String email, String link) {
        String code = Uri.parse(link).getQueryParameter(CODE);
        if (code == null || !email.equals(linkCodes.get(code))) {
            return Tasks.forException(new IllegalArgumentException("The sign-in link is not valid for " + email + "."));
        }
        linkCodes.remove(code);
        return signIn("email:" + email);
    }

    private Task<AuthResult> signIn(String key) {
        FirebaseUser user = users.get(key);
        if (user == null) {
            user = new FirebaseUser(UUID.randomUUID().toString());
            users.put(key, user);
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult());
    }
}
