// Stand-in for the Firebase SDK class com.google.firebase.storage.StorageMetadata, written for
// this project: bucket, path and size of a file stored by StorageReference.putFile.
package com.google.firebase.storage;

import androidx.annotation.Nullable;

public final class StorageMetadata {

    private final String bucket;
    private final String path;
    private final long sizeBytes;

    StorageMetadata(String bucket, String path, long sizeBytes) {
        this.bucket = bucket;
        this.path = path;
        this.sizeBytes = sizeBytes;
    }

    @Nullable
    public String getBucket() {
        return bucket;
    }

    @Nullable
    public String getPath() {
        return path;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }
}
