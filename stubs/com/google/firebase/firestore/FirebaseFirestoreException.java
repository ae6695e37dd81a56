// Stand-in for the Firebase SDK class com.google.firebase.firestore.FirebaseFirestoreException,
// written for this project (Firebase is not available in this build). Only the codes the
// stand-in raises are listed.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    public enum Code {
        NOT_FOUND,
        FAILED_PRECONDITION
    }

    private final Code code;

    public FirebaseFirestoreException(@NonNull String detailMessage, @NonNull Code code) {
        super(detailMessage);
        this.code = code;
    }

    @NonNull
    public Code getCode() {
        return code;
    }
}
