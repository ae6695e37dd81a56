// Stand-in for the Firebase SDK class com.google.firebase.firestore.WriteBatch, written for this
// project (Firebase is not available in this build). commit() applies all writes at once to the
// in-memory store, or none when one fails (an update of a missing document).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {

    private final FirebaseFirestore firestore;
    private final List<MemoryStore.Write> writes = new ArrayList<>();
    private boolean committed;

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    @NonNull
    public WriteBatch set(@NonNull DocumentReference documentRef, @NonNull Object data) {
        // Unlike the SDK, which rejects a DocumentReference from a different FirebaseFirestore
        // instance, this stub accepts any reference and writes by its path alone.
        return add(MemoryStore.Write.set(documentRef.getPath(), DocumentReference.parseSetData(data)));
    }

    @NonNull
    public WriteBatch update(@NonNull DocumentReference documentRef, @NonNull Map<String, Object> data) {
        return add(MemoryStore.Write.update(documentRef.getPath(), DocumentReference.parseUpdateData(data)));
    }

    @NonNull
    public WriteBatch update(@NonNull DocumentReference documentRef, @NonNull String field, @Nullable Object value,
                             Object... moreFieldsAndValues) {
        return add(MemoryStore.Write.update(documentRef.getPath(),
                DocumentReference.parseUpdateData(field, value, moreFieldsAndValues)));
    }

    @NonNull
    public WriteBatch delete(@NonNull DocumentReference documentRef) {
        return add(MemoryStore.Write.delete(documentRef.getPath()));
    }

    @NonNull
    public Task<Void> commit() {
        checkNotCommitted();
        committed = true;
        firestore.ensureClient();
        return MemoryStore.get().commit(new ArrayList<>(writes));
    }

    private WriteBatch add(MemoryStore.Write write) {
        checkNotCommitted();
        writes.add(write);
        return this;
    }

    private void checkNotCommitted() {
        if (committed) {
            throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        }
    }
}
