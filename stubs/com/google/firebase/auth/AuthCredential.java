/*
 * Stand-in for Firebase Authentication's credential (firebase-auth is not served here): the
 * Google ID token it was made from.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
