// Stand-in for Firebase Firestore's ListenerRegistration (not served here): a plain holder.
package com.google.firebase.firestore;

public final class ListenerRegistration {
}
