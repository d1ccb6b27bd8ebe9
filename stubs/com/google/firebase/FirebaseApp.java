/*
 * Stand-in for com.google.firebase.FirebaseApp (firebase-common): Firebase's servers can't be
 * reached here, so there is nothing to set up; the app's start only needs the call to succeed.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();

    private FirebaseApp() {}

    public static FirebaseApp initializeApp(Context context) {
        return INSTANCE;
    }
}
