// Stand-in for Firebase Firestore's ListenerRegistration (not served here): once removed, its
// listener hears nothing more.
package com.google.firebase.firestore;

public final class ListenerRegistration {
    volatile boolean removed;

    public void remove() {
        removed = true;
    }
}
