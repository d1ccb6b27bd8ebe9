/*
 * Stand-in for Firebase Authentication's sign-in result (firebase-auth is not served here); the
 * signed-in user is FirebaseAuth.getCurrentUser().
 */
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {}
}
