// Part of the stand-in for the Firebase SDK's Firestore (com.google.firebase.firestore), written
// for this project (Firebase is not available in this build). Not an SDK class: the process-wide
// in-memory document store behind every FirebaseFirestore instance, its snapshot listeners and
// the loading of the initial data (format described in FirebaseFirestore.java).
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class MemoryStore {

    static final String DATA_PROPERTY = "firestore.data";

    private static MemoryStore current;

    /** Document path -> fields. A stored map is never changed; a write stores a new one. */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    static synchronized MemoryStore get() {
        if (current == null) {
            MemoryStore store = new MemoryStore();
            store.load(System.getProperty(DATA_PROPERTY));
            current = store;
        }
        return current;
    }

    static void reset() {
        MemoryStore old;
        synchronized (MemoryStore.class) {
            old = current;
            current = null;
        }
        if (old != null) {
            synchronized (old) {
                for (Registration registration : old.registrations) {
                    registration.active = false;
                }
                old.registrations.clear();
            }
        }
    }

    // ---- writes ----

    static final class Write {
        enum Kind { SET, UPDATE, DELETE }

        final Kind kind;
        final String path;
        /** SET: the new fields; UPDATE: field path -> value. May hold FieldValue sentinels. */
        final Map<String, Object> data;

        private Write(Kind kind, String path, Map<String, Object> data) {
            this.kind = kind;
            this.path = path;
            this.data = data;
        }

        static Write set(String path, Map<String, Object> data) {
            return new Write(Kind.SET, path, data);
        }

        static Write update(String path, Map<String, Object> data) {
            return new Write(Kind.UPDATE, path, data);
        }

        static Write delete(String path) {
            return new Write(Kind.DELETE, path, null);
        }
    }

    /** Applies the writes together, or none of them, then updates the listeners. */
    Task<Void> commit(List<Write> writes) {
        List<Runnable> events;
        Map<String, Map<String, Object>> staged = new HashMap<>();
        synchronized (this) {
            for (Write write : writes) {
                Map<String, Object> before = staged.containsKey(write.path) ? staged.get(write.path) : documents.get(write.path);
                Map<String, Object> after;
                switch (write.kind) {
                    case SET:
                        after = Values.deepCopyMap((Map<?, ?>) Values.resolve(write.data, null));
                        break;
                    case UPDATE:
                        if (before == null) {
                            return Tasks.forException(new FirebaseFirestoreException(
                                    "No document to update: " + write.path, FirebaseFirestoreException.Code.NOT_FOUND));
                        }
                        after = applyUpdate(before, write.data);
                        break;
                    default:
                        after = null;
                }
                staged.put(write.path, after);
            }
            for (Map.Entry<String, Map<String, Object>> entry : staged.entrySet()) {
                if (entry.getValue() == null) {
                    documents.remove(entry.getKey());
                } else {
                    documents.put(entry.getKey(), entry.getValue());
                }
            }
            events = new ArrayList<>();
            for (Registration registration : registrations) {
                Runnable event = registration.refresh(this, false);
                if (event != null) {
                    events.add(event);
                }
            }
        }
        post(events);
        // After the listeners are posted, each committed path and its new fields (null for a
        // delete) are passed to server.NoticeBackend, a call the SDK never makes.
        server.NoticeBackend.written(staged);
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> applyUpdate(Map<String, Object> before, Map<String, Object> fields) {
        Map<String, Object> document = Values.deepCopyMap(before);
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String[] segments = entry.getKey().split("\\.", -1);
            Map<String, Object> parent = document;
            for (int i = 0; i < segments.length - 1; i++) {
                Object child = parent.get(segments[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    parent.put(segments[i], child);
                }
                parent = (Map<String, Object>) child;
            }
            String last = segments[segments.length - 1];
            Object value = Values.resolve(entry.getValue(), parent.get(last));
            if (value == Values.DELETE) {
                parent.remove(last);
            } else {
                parent.put(last, value);
            }
        }
        return document;
    }

    // ---- reads ----

    synchronized DocumentSnapshot getDocument(FirebaseFirestore firestore, String path) {
        return new DocumentSnapshot(firestore, path, documents.get(path));
    }

    synchronized QuerySnapshot runQuery(Query query) {
        List<QueryDocumentSnapshot> result = query.execute(collection(query.collectionPath));
        return new QuerySnapshot(query, result, allAdded(result));
    }

    /** The documents directly in a collection (not those of its subcollections). */
    private Map<String, Map<String, Object>> collection(String collectionPath) {
        String prefix = collectionPath + "/";
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        // '0' follows '/', so the range holds exactly the paths starting with prefix.
        for (Map.Entry<String, Map<String, Object>> entry : documents.subMap(prefix, collectionPath + "0").entrySet()) {
            if (entry.getKey().indexOf('/', prefix.length()) < 0) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    private static List<DocumentChange> allAdded(List<QueryDocumentSnapshot> documents) {
        List<DocumentChange> changes = new ArrayList<>();
        for (int i = 0; i < documents.size(); i++) {
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, documents.get(i), -1, i));
        }
        return changes;
    }

    // ---- listeners ----

    ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        return register(new QueryRegistration(this, query, listener));
    }

    ListenerRegistration listen(DocumentReference reference, EventListener<DocumentSnapshot> listener) {
        return register(new DocumentRegistration(this, reference, listener));
    }

    private ListenerRegistration register(Registration registration) {
        Runnable first;
        synchronized (this) {
            registrations.add(registration);
            first = registration.refresh(this, true);
        }
        post(Collections.singletonList(first));
        return registration;
    }

    synchronized void removeListenersOf(FirebaseFirestore firestore) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.firestore == firestore) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    private synchronized void unregister(Registration registration) {
        registrations.remove(registration);
    }

    /** Calls listeners on the main thread when Android's main Looper exists, else right away. */
    private static void post(List<Runnable> events) {
        if (events.isEmpty()) {
            return;
        }
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == null) {
            for (Runnable event : events) {
                event.run();
            }
            return;
        }
        Handler handler = new Handler(mainLooper);
        for (Runnable event : events) {
            handler.post(event);
        }
    }

    private abstract static class Registration implements ListenerRegistration {
        final MemoryStore store;
        final FirebaseFirestore firestore;
        volatile boolean active = true;

        Registration(MemoryStore store, FirebaseFirestore firestore) {
            this.store = store;
            this.firestore = firestore;
        }

        /**
         * Called with the store locked after a change (initial: on registration): returns the
         * delivery of a new snapshot, or null when this listener's result did not change.
         */
        abstract Runnable refresh(MemoryStore store, boolean initial);

        @Override
        public void remove() {
            active = false;
            store.unregister(this);
        }
    }

    private static final class DocumentRegistration extends Registration {
        private final DocumentReference reference;
        private final EventListener<DocumentSnapshot> listener;
        private Map<String, Object> lastData;

        DocumentRegistration(MemoryStore store, DocumentReference reference, EventListener<DocumentSnapshot> listener) {
            super(store, reference.getFirestore());
            this.reference = reference;
            this.listener = listener;
        }

        @Override
        Runnable refresh(MemoryStore store, boolean initial) {
            Map<String, Object> data = store.documents.get(reference.getPath());
            if (!initial && (data == null ? lastData == null : lastData != null && Values.equal(lastData, data))) {
                return null;
            }
            lastData = data;
            final DocumentSnapshot snapshot = new DocumentSnapshot(firestore, reference.getPath(), data);
            return new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        listener.onEvent(snapshot, null);
                    }
                }
            };
        }
    }

    private static final class QueryRegistration extends Registration {
        private final Query query;
        private final EventListener<QuerySnapshot> listener;
        private List<QueryDocumentSnapshot> lastDocuments;

        QueryRegistration(MemoryStore store, Query query, EventListener<QuerySnapshot> listener) {
            super(store, query.firestore);
            this.query = query;
            this.listener = listener;
        }

        @Override
        Runnable refresh(MemoryStore store, boolean initial) {
            List<QueryDocumentSnapshot> documents = query.execute(store.collection(query.collectionPath));
            List<DocumentChange> changes = initial ? allAdded(documents) : changes(lastDocuments, documents);
            if (!initial && changes.isEmpty()) {
                return null;
            }
            lastDocuments = documents;
            final QuerySnapshot snapshot = new QuerySnapshot(query, documents, changes);
            return new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        listener.onEvent(snapshot, null);
                    }
                }
            };
        }

        /**
         * REMOVED first, then ADDED, then MODIFIED, each group in query order; the indexes are
         * those of the list as changed by the changes before it.
         */
        private List<DocumentChange> changes(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
            Map<String, QueryDocumentSnapshot> oldByPath = new HashMap<>();
            for (QueryDocumentSnapshot document : before) {
                oldByPath.put(document.path(), document);
            }
            Map<String, QueryDocumentSnapshot> newByPath = new HashMap<>();
            for (QueryDocumentSnapshot document : after) {
                newByPath.put(document.path(), document);
            }
            List<DocumentChange> changes = new ArrayList<>();
            List<QueryDocumentSnapshot> list = new ArrayList<>(before);
            for (QueryDocumentSnapshot document : before) {
                if (!newByPath.containsKey(document.path())) {
                    int index = indexOf(list, document.path());
                    list.remove(index);
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED, document, index, -1));
                }
            }
            for (QueryDocumentSnapshot document : after) {
                if (!oldByPath.containsKey(document.path())) {
                    int index = insertionIndex(list, document);
                    list.add(index, document);
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, document, -1, index));
                }
            }
            for (QueryDocumentSnapshot document : after) {
                QueryDocumentSnapshot old = oldByPath.get(document.path());
                if (old != null && !Values.equal(old.rawData(), document.rawData())) {
                    int oldIndex = indexOf(list, document.path());
                    list.remove(oldIndex);
                    int newIndex = insertionIndex(list, document);
                    list.add(newIndex, document);
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document, oldIndex, newIndex));
                }
            }
            return changes;
        }

        private static int indexOf(List<QueryDocumentSnapshot> list, String path) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).path().equals(path)) {
                    return i;
                }
            }
            return -1;
        }

        private int insertionIndex(List<QueryDocumentSnapshot> list, QueryDocumentSnapshot document) {
            Comparator<DocumentSnapshot> order = query.comparator();
            int index = 0;
            while (index < list.size() && order.compare(list.get(index), document) < 0) {
                index++;
            }
            return index;
        }
    }

    // ---- initial data ----

    private void load(String file) {
        if (file == null || file.isEmpty()) {
            return;
        }
        JsonElement root;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Could not read the Firestore data file " + file
                    + " (system property " + DATA_PROPERTY + ")", e);
        }
        if (!root.isJsonObject()) {
            throw new IllegalStateException("Firestore data file " + file + ": expected an object of document paths");
        }
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
            String path = FirebaseFirestore.checkPath(trimSlashes(entry.getKey()), true);
            Object fields = fromJson(entry.getValue());
            if (!(fields instanceof Map)) {
                throw new IllegalStateException("Firestore data file " + file + ": document " + path + " is not an object");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> document = (Map<String, Object>) fields;
            documents.put(path, document);
        }
    }

    private static String trimSlashes(String path) {
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') start++;
        while (end > start && path.charAt(end - 1) == '/') end--;
        return path.substring(start, end);
    }

    private static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(fromJson(item));
            }
            return list;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.size() == 1 && object.has("_timestamp")) {
                return timestamp(object.get("_timestamp"));
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                map.put(entry.getKey(), fromJson(entry.getValue()));
            }
            return map;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isString()) {
            return primitive.getAsString();
        }
        String number = primitive.getAsString();
        if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0) {
            try {
                return Long.parseLong(number);
            } catch (NumberFormatException tooLarge) {
                // falls through to Double
            }
        }
        return Double.parseDouble(number);
    }

    private static Timestamp timestamp(JsonElement value) {
        JsonPrimitive primitive = value.isJsonPrimitive() ? value.getAsJsonPrimitive() : null;
        if (primitive != null && primitive.isNumber()) {
            BigDecimal seconds = new BigDecimal(primitive.getAsString());
            BigDecimal whole = seconds.setScale(0, java.math.RoundingMode.FLOOR);
            int nanos = seconds.subtract(whole).movePointRight(9).intValue();
            return new Timestamp(whole.longValueExact(), nanos);
        }
        if (primitive != null && primitive.isString()) {
            Instant instant = Instant.parse(primitive.getAsString());
            return new Timestamp(instant.getEpochSecond(), instant.getNano());
        }
        throw new IllegalStateException("\"_timestamp\" must be epoch seconds or an ISO-8601 string, not " + value);
    }
}
