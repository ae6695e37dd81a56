// Stand-in for the Firebase SDK class com.google.firebase.auth.FirebaseAuth, written for this
// project (Firebase is not available in this build). Signs in with the Firebase credentials the
// realm's REST server stand-in (server.RealmServer) hands out at login: the password is a JWT
// whose subject is the e-mail and which carries the uid. Its signature is not checked (no real
// crypto), its subject and expiry are. Keeps the signed-in user in memory.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        // This stub works without FirebaseApp.initializeApp. The SDK goes through
        // FirebaseApp.getInstance() and throws IllegalStateException when the default app is not
        // initialized.
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Everything runs in this process, so there is no emulator to point at; nothing changes. */
    public void useEmulator(@NonNull String host, int port) {
    }

    @NonNull
    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        Claims claims;
        try {
            // header and payload only: parseClaimsJwt reads unsigned tokens
            String unsigned = password.substring(0, password.lastIndexOf('.') + 1);
            claims = Jwts.parser().parseClaimsJwt(unsigned).getBody();
        } catch (RuntimeException e) {
            claims = null;
        }
        if (claims == null || !email.equalsIgnoreCase(claims.getSubject())) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        String uid = claims.get("uid", String.class);
        FirebaseUser user = new FirebaseUser(uid != null ? uid : email, email);
        synchronized (this) {
            currentUser = user;
        }
        // The task is already complete when it is returned, and currentUser is set before the
        // caller sees it. The SDK completes the sign-in later, after its network call.
        return Tasks.forResult(() -> user);
    }

    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
