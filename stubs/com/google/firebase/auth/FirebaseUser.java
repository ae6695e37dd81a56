// Stand-in for the Firebase SDK class com.google.firebase.auth.FirebaseUser, written for this
// project (Firebase is not available in this build): the user FirebaseAuth signed in.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Only uid and email; the SDK class is abstract.
 */
public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(@NonNull String uid, @Nullable String email) {
        this.uid = uid;
        this.email = email;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @Nullable
    public String getEmail() {
        return email;
    }
}
