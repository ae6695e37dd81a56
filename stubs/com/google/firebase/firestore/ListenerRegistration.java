// Stand-in for the Firebase SDK interface com.google.firebase.firestore.ListenerRegistration,
// written for this project (Firebase is not available in this build).
package com.google.firebase.firestore;

/** Handle of a snapshot listener; after remove() the listener receives nothing more. */
public interface ListenerRegistration {
    void remove();
}
