// Stand-in for the Firebase SDK class com.google.firebase.firestore.DocumentChange, written for
// this project (Firebase is not available in this build).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

/** One change between a query listener's previous snapshot and the new one. */
public class DocumentChange {

    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    /**
     * No equals or hashCode, so changes compare by identity; the SDK class compares type, document
     * and both indexes.
     */
    private final Type type;
    private final QueryDocumentSnapshot document;
    private final int oldIndex;
    private final int newIndex;

    DocumentChange(Type type, QueryDocumentSnapshot document, int oldIndex, int newIndex) {
        this.type = type;
        this.document = document;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }

    @NonNull
    public Type getType() {
        return type;
    }

    /** The new document; for REMOVED the document as it was last seen. */
    @NonNull
    public QueryDocumentSnapshot getDocument() {
        return document;
    }

    /** Position before this change in the list as changed so far, -1 for ADDED. */
    public int getOldIndex() {
        return oldIndex;
    }

    /** Position after this change, -1 for REMOVED. */
    public int getNewIndex() {
        return newIndex;
    }

    @NonNull
    @Override
    public String toString() {
        return "DocumentChange{" + type + " " + document.path() + " " + oldIndex + "->" + newIndex + "}";
    }
}
