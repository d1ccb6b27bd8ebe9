/*
 * Stand-in for Cloud Firestore (firebase-firestore is not served here): a document store in this
 * process. Each document is a map of fields kept under its path; answers come as Tasks whose
 * listeners run on the main thread.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** the fields of each document, by path. */
    final Map<String, Map<String, Object>> documents = new HashMap<>();

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
