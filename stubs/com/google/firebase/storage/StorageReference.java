// Stand-in for the Firebase SDK class com.google.firebase.storage.StorageReference, written for
// this project: a path inside the local bucket of FirebaseStorage. putFile copies the file there
// on a background thread.
package com.google.firebase.storage;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StorageReference {

    private static final ExecutorService UPLOADS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "storage-uploads");
        thread.setDaemon(true);
        return thread;
    });

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    @NonNull
    public StorageReference child(@NonNull String pathString) {
        // An empty pathString leaves the path unchanged here, whereas Firebase's child throws
        // IllegalArgumentException for a null or empty name.
        String clean = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(storage, path.isEmpty() ? clean : path + "/" + clean);
    }

    @NonNull
    public String getPath() {
        return "/" + path;
    }

    @NonNull
    public String getBucket() {
        return FirebaseStorage.BUCKET;
    }

    @NonNull
    public Task<UploadTask.TaskSnapshot> putFile(@NonNull Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        UPLOADS.execute(() -> {
            try {
                if (path.isEmpty() || path.contains("..")) {
                    throw new IOException("invalid storage path: " + path);
                }
                File from = new File(uri.getPath());
                File to = new File(storage.getRoot(), path);
                File parent = to.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                source.setResult(new UploadTask.TaskSnapshot(
                        new StorageMetadata(getBucket(), path, to.length())));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
