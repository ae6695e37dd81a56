// Stand-in for the Firebase SDK interface com.google.firebase.auth.AuthResult, written for this
// project (Firebase is not available in this build): the result of a sign-in.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public interface AuthResult {

    @Nullable
    FirebaseUser getUser();
}
