// Stand-in for the Firebase SDK class com.google.firebase.firestore.DocumentSnapshot, written for
// this project (Firebase is not available in this build). An immutable view of one document of
// the in-memory store at one moment; getData() and get() hand out copies.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {

    /**
     * No equals, hashCode or getMetadata() here, so snapshots compare by identity, unlike the SDK
     * class, which compares document, data and metadata.
     */
    private final FirebaseFirestore firestore;
    private final String path;
    /** Null when the document does not exist; never changed after construction. */
    private final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore firestore, String path, @Nullable Map<String, Object> data) {
        this.firestore = firestore;
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @NonNull
    public DocumentReference getReference() {
        return new DocumentReference(firestore, path);
    }

    /** The document's fields, or null when it does not exist. */
    @Nullable
    public Map<String, Object> getData() {
        return data == null ? null : Values.deepCopyMap(data);
    }

    /** The value at a field or dot-separated field path, or null when absent. */
    @Nullable
    public Object get(@NonNull String field) {
        return data == null ? null : Values.deepCopy(Values.getField(data, field));
    }

    public boolean contains(@NonNull String field) {
        return data != null && Values.hasField(data, field);
    }

    @Nullable
    public Timestamp getTimestamp(@NonNull String field) {
        Object value = get(field);
        if (value != null && !(value instanceof Timestamp)) {
            throw new RuntimeException("Field '" + field + "' is not a com.google.firebase.Timestamp");
        }
        return (Timestamp) value;
    }

    /** The document mapped onto valueType (see ClassMapper), or null when it does not exist. */
    @Nullable
    public <T> T toObject(@NonNull Class<T> valueType) {
        // Only the fields reach ClassMapper, so @DocumentId members stay unset, unlike the SDK.
        return data == null ? null : ClassMapper.toObject(data, valueType);
    }

    /** The stored fields themselves, for the store's own comparisons. */
    Map<String, Object> rawData() {
        return data;
    }

    String path() {
        return path;
    }

    @NonNull
    @Override
    public String toString() {
        return "DocumentSnapshot{key=" + path + ", data=" + data + "}";
    }
}
