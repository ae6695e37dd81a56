// Stand-in for the Firebase SDK class com.google.firebase.firestore.DocumentReference, written for
// this project (Firebase is not available in this build). Reads and writes go to the in-memory
// store (MemoryStore); the returned Tasks are already complete.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    @NonNull
    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @NonNull
    public String getPath() {
        return path;
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(firestore, FirebaseFirestore.checkPath(path + "/" + collectionPath, false));
    }

    /** Replaces the whole document with data: a Map or a bean mapped by ClassMapper. */
    @NonNull
    public Task<Void> set(@NonNull Object data) {
        // No SetOptions overload is declared, so merge writes are not available; this always
        // replaces the whole document.
        return commit(MemoryStore.Write.set(path, parseSetData(data)));
    }

    /** Changes the given fields (keys are dot-separated field paths); fails if the document is missing. */
    @NonNull
    public Task<Void> update(@NonNull Map<String, Object> data) {
        return commit(MemoryStore.Write.update(path, parseUpdateData(data)));
    }

    @NonNull
    public Task<Void> update(@NonNull String field, @Nullable Object value, Object... moreFieldsAndValues) {
        return commit(MemoryStore.Write.update(path, parseUpdateData(field, value, moreFieldsAndValues)));
    }

    @NonNull
    public Task<Void> delete() {
        return commit(MemoryStore.Write.delete(path));
    }

    @NonNull
    public Task<DocumentSnapshot> get() {
        firestore.ensureClient();
        return Tasks.forResult(MemoryStore.get().getDocument(firestore, path));
    }

    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        firestore.ensureClient();
        return MemoryStore.get().listen(this, listener);
    }

    private Task<Void> commit(MemoryStore.Write write) {
        firestore.ensureClient();
        return MemoryStore.get().commit(Collections.singletonList(write));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseSetData(Object data) {
        Object parsed = Values.toFirestore(data);
        if (!(parsed instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was of type: "
                    + data.getClass().getName());
        }
        return (Map<String, Object>) parsed;
    }

    static Map<String, Object> parseUpdateData(Map<String, Object> data) {
        Map<String, Object> parsed = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            parsed.put(entry.getKey(), Values.toFirestore(entry.getValue()));
        }
        return parsed;
    }

    static Map<String, Object> parseUpdateData(String field, Object value, Object[] moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(). There must be an even number of "
                    + "arguments that alternate between field names and values");
        }
        Map<String, Object> parsed = new LinkedHashMap<>();
        parsed.put(field, Values.toFirestore(value));
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            if (!(moreFieldsAndValues[i] instanceof String)) {
                throw new IllegalArgumentException("Excepted field name at argument position " + (i + 3)
                        + " but got " + moreFieldsAndValues[i] + " in call to update. The arguments to update "
                        + "should alternate between field names and values");
            }
            parsed.put((String) moreFieldsAndValues[i], Values.toFirestore(moreFieldsAndValues[i + 1]));
        }
        return parsed;
    }

    @Override
    public boolean equals(Object other) {
        // Compares paths only; the SDK also requires the same FirebaseFirestore instance, so
        // references from two instances are equal here but not there.
        return other instanceof DocumentReference && path.equals(((DocumentReference) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "DocumentReference{" + path + "}";
    }
}
