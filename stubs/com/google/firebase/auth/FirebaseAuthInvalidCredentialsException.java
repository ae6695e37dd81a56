// Stand-in for the Firebase SDK class
// com.google.firebase.auth.FirebaseAuthInvalidCredentialsException, written for this project
// (Firebase is not available in this build): sign-in with a wrong password.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(@NonNull String errorCode, @NonNull String detailMessage) {
        super(errorCode, detailMessage);
    }
}
