// Stand-in for Firebase Firestore (not served here): collections are read from a local data folder,
// <stubs.data>/firestore/<collection>.json, an array of documents.
package com.google.firebase.firestore;

public final class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    /** The data folder: the system property "stubs.data", else stubs/data under the working folder. */
    static String dataFolder() {
        return System.getProperty("stubs.data", "stubs/data");
    }
}
