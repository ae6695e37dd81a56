// Stand-in for the Firebase SDK class com.google.firebase.firestore.FieldValue, written for this
// project (Firebase is not available in this build). The sentinels are resolved by MemoryStore
// when a write is applied, against the value the field holds at that moment.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class FieldValue {

    /**
     * No increment() is declared; the SDK's FieldValue.increment adds to a numeric field.
     */
    FieldValue() {
    }

    /** Returns the field's new value given its current one (null when absent); DELETE removes it. */
    abstract Object apply(Object current);

    /** Marks the field for removal in update(). */
    @NonNull
    public static FieldValue delete() {
        // Builds a new object on each call, where the SDK hands out one shared instance, so two
        // delete() results are never the same object here.
        return new FieldValue() {
            @Override
            Object apply(Object current) {
                return Values.DELETE;
            }
        };
    }

    /** The time of the write. Set locally at once, where the real service uses its own clock. */
    @NonNull
    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override
            Object apply(Object current) {
                return Timestamp.now();
            }
        };
    }

    /** Appends each element not already in the array; a field that is no array becomes one. */
    @NonNull
    public static FieldValue arrayUnion(@NonNull Object... elements) {
        final List<Object> parsed = parseElements(elements);
        return new FieldValue() {
            @Override
            Object apply(Object current) {
                List<Object> result = current instanceof List
                        ? Values.deepCopyList((List<?>) current) : new ArrayList<>();
                for (Object element : parsed) {
                    if (Values.indexOf(result, element) < 0) {
                        result.add(element);
                    }
                }
                return result;
            }
        };
    }

    /** Removes every instance of each element; a field that is no array becomes an empty one. */
    @NonNull
    public static FieldValue arrayRemove(@NonNull Object... elements) {
        final List<Object> parsed = parseElements(elements);
        return new FieldValue() {
            @Override
            Object apply(Object current) {
                List<Object> result = new ArrayList<>();
                if (current instanceof List) {
                    for (Object item : (List<?>) current) {
                        if (Values.indexOf(parsed, item) < 0) {
                            result.add(Values.deepCopy(item));
                        }
                    }
                }
                return result;
            }
        };
    }

    private static List<Object> parseElements(Object[] elements) {
        List<Object> parsed = new ArrayList<>();
        for (Object element : Arrays.asList(elements)) {
            if (element instanceof FieldValue) {
                throw new IllegalArgumentException("FieldValue sentinels are not supported inside arrayUnion()/arrayRemove()");
            }
            parsed.add(Values.toFirestore(element));
        }
        return parsed;
    }
}
