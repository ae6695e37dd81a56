// Stand-in for the Firebase SDK class com.google.firebase.storage.UploadTask, written for this
// project: only its TaskSnapshot, which StorageReference.putFile hands to success listeners.
package com.google.firebase.storage;

import androidx.annotation.Nullable;

public final class UploadTask {

    private UploadTask() {
    }

    /**
     * It carries only the metadata, whereas Firebase's snapshot also reports the bytes transferred
     * and the total.
     */
    public static final class TaskSnapshot {
        private final StorageMetadata metadata;

        TaskSnapshot(StorageMetadata metadata) {
            this.metadata = metadata;
        }

        @Nullable
        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
