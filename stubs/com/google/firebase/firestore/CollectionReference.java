// Stand-in for the Firebase SDK class com.google.firebase.firestore.CollectionReference, written
// for this project (Firebase is not available in this build).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.security.SecureRandom;

/**
 * Declares no add() or getParent(), which the SDK class has; write through document().set(...) to
 * store under an auto id.
 */
public class CollectionReference extends Query {

    private static final String AUTO_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    @NonNull
    public String getId() {
        return collectionPath.substring(collectionPath.lastIndexOf('/') + 1);
    }

    @NonNull
    public String getPath() {
        return collectionPath;
    }

    /** A reference to a new document with a random 20-character id; nothing is written. */
    @NonNull
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(AUTO_ID_CHARS.charAt(RANDOM.nextInt(AUTO_ID_CHARS.length())));
        }
        return document(id.toString());
    }

    /** The document at a path relative to this collection ("id" or "id/sub/id2"). */
    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        String path = FirebaseFirestore.checkPath(collectionPath + "/" + documentPath, true);
        return new DocumentReference(firestore, path);
    }

    @NonNull
    @Override
    public String toString() {
        return "CollectionReference{" + collectionPath + "}";
    }
}
