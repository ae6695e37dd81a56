// Stand-in for the Firebase SDK class com.google.firebase.FirebaseException, written for this
// project (Firebase is not available in this build): base class of the Firebase exceptions.
package com.google.firebase;

import androidx.annotation.NonNull;

public class FirebaseException extends Exception {

    public FirebaseException(@NonNull String message) {
        super(message);
    }

    public FirebaseException(@NonNull String message, @NonNull Throwable cause) {
        super(message, cause);
    }
}
