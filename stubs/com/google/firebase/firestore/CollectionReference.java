// Stand-in for Firebase Firestore's CollectionReference (not served here): reads its JSON file and
// hands the documents to the listener on the main thread, unless it was removed before.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class CollectionReference {
    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    /**
     * Reads the file once, on the calling thread, and calls the listener at most once; Firestore
     * listeners keep receiving each later change.
     */
    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        QuerySnapshot snapshot = null;
        FirebaseFirestoreException error = null;
        try {
            File file = new File(FirebaseFirestore.dataFolder(), "firestore/" + path + ".json");
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            List<QueryDocumentSnapshot> documents = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) documents.add(new QueryDocumentSnapshot(array.getJSONObject(i)));
            snapshot = new QuerySnapshot(documents);
        } catch (Exception e) {
            error = new FirebaseFirestoreException(e.toString());
        }
        final QuerySnapshot value = snapshot;
        final FirebaseFirestoreException exception = error;
        final ListenerRegistration registration = new ListenerRegistration();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!registration.removed) listener.onEvent(value, exception);
        });
        return registration;
    }
}
