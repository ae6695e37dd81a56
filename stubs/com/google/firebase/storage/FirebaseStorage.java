// Stand-in for the Firebase SDK class com.google.firebase.storage.FirebaseStorage, written for
// this project (Firebase is not available in this build). The bucket is a local folder: the
// system property "firebase.storage.dir", else "firebase-storage" in java.io.tmpdir.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import java.io.File;

public final class FirebaseStorage {

    static final String BUCKET = "local-bucket";

    private static FirebaseStorage instance;

    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    @NonNull
    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            String dir = System.getProperty("firebase.storage.dir",
                    new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath());
            instance = new FirebaseStorage(new File(dir));
        }
        return instance;
    }

    @NonNull
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** The folder that holds the bucket's files. */
    @NonNull
    public File getRoot() {
        return new File(root, BUCKET);
    }
}
