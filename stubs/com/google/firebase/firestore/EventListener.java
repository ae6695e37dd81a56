// Stand-in for the Firebase SDK interface com.google.firebase.firestore.EventListener, written for
// this project (Firebase is not available in this build).
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

/** Receives snapshots; exactly one of value and error is non-null. */
public interface EventListener<T> {
    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
