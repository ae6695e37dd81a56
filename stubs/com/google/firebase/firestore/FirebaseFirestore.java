// Stand-in for the Firebase SDK class com.google.firebase.firestore.FirebaseFirestore, written for
// this project (Firebase is not available in this build).
//
// All instances share one process-wide in-memory document store (MemoryStore). There is no
// network and no separate local cache: every write is applied at once and its Task is already
// complete (failed for an update of a missing document, FirebaseFirestoreException NOT_FOUND).
// After each write every snapshot listener whose result changed gets a new snapshot (query
// listeners with DocumentChanges ADDED / MODIFIED / REMOVED relative to their previous snapshot);
// a new listener first gets the current state, all ADDED. Like the SDK, listeners are called on
// the Android main thread: posted with Handler(Looper.getMainLooper()) (under Robolectric they run
// when the main looper is idled); without a main Looper (plain JVM) they are called at once.
// FieldValue.serverTimestamp() takes the local clock at the time of the write.
//
// Initial data: the JSON file named by the system property "firestore.data" (path relative to the
// working directory), read when the store is first used and again after reset(). The file is one
// object whose keys are document paths and whose values are the documents' fields:
//
//   {
//     "realms/demo": { "name": "Demo" },
//     "realms/demo/users/1": { "id": 1, "rate": 2.5, "active": true, "note": null,
//                              "visible_facilities": [1, 2], "lang_title": { "1": "Room" },
//                              "updated": { "_timestamp": "2024-05-01T08:00:00Z" } }
//   }
//
// Values: strings, booleans, null, lists, maps; numbers without '.' or exponent become Long,
// others Double (as Firestore stores them); a Timestamp is written as an object with the single
// key "_timestamp" holding either epoch seconds (a number, decimals give the nanoseconds) or an
// ISO-8601 instant string. See stubs/firestore-example.json.
//
// FirebaseFirestore.reset() (not an SDK method) empties the store, drops every listener and the
// default instance; the next use reloads the file named by "firestore.data" at that time.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * No FirebaseApp is needed here, unlike the SDK, whose getInstance() throws IllegalStateException
 * when the default FirebaseApp has not been initialized.
 */
public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
    /** Set by the first call that needs the client; settings are fixed from then on. */
    private volatile boolean clientStarted;
    private volatile boolean terminated;

    private FirebaseFirestore() {
    }

    /** The default instance; after terminate() a new one. */
    @NonNull
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /** Not an SDK method: back to the initial state, for tests (see the header). */
    public static void reset() {
        synchronized (FirebaseFirestore.class) {
            instance = null;
        }
        MemoryStore.reset();
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        ensureClient();
        return new CollectionReference(this, checkPath(collectionPath, false));
    }

    @NonNull
    public WriteBatch batch() {
        ensureClient();
        return new WriteBatch(this);
    }

    @NonNull
    public Task<Void> enableNetwork() {
        ensureClient();
        return Tasks.forResult(null);
    }

    /** Every write is already applied, so there is nothing to wait for. */
    @NonNull
    public Task<Void> waitForPendingWrites() {
        ensureClient();
        return Tasks.forResult(null);
    }

    /** Removes this instance's listeners; using it afterwards throws, getInstance() gives a new one. */
    @NonNull
    public Task<Void> terminate() {
        synchronized (FirebaseFirestore.class) {
            if (instance == this) {
                instance = null;
            }
        }
        if (!terminated) {
            terminated = true;
            MemoryStore.get().removeListenersOf(this);
        }
        return Tasks.forResult(null);
    }

    /**
     * Clears the local cache, which this stand-in does not have apart from the store itself, so
     * the documents stay. As in the SDK it fails while the instance is started and not terminated.
     */
    @NonNull
    public Task<Void> clearPersistence() {
        if (clientStarted && !terminated) {
            return Tasks.forException(new FirebaseFirestoreException(
                    "Persistence cannot be cleared while the firestore instance is running.",
                    FirebaseFirestoreException.Code.FAILED_PRECONDITION));
        }
        return Tasks.forResult(null);
    }

    @NonNull
    public FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    public void setFirestoreSettings(@NonNull FirebaseFirestoreSettings settings) {
        synchronized (this) {
            if (clientStarted) {
                throw new IllegalStateException("FirebaseFirestore has already been started and its settings can no "
                        + "longer be changed. You can only call setFirestoreSettings() before calling any other "
                        + "methods on a FirebaseFirestore object.");
            }
            this.settings = settings;
        }
    }

    void ensureClient() {
        if (terminated) {
            throw new IllegalStateException("The client has already been terminated");
        }
        clientStarted = true;
    }

    /** Checks a slash-separated path: a document path has an even number of segments. */
    static String checkPath(String path, boolean document) {
        String[] segments = path.split("/", -1);
        for (String segment : segments) {
            // A path with a leading or trailing slash also fails here, because split with -1 keeps
            // the empty end segment; the SDK instead ignores such slashes and rejects only //.
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
            }
        }
        if ((segments.length % 2 == 0) != document) {
            throw new IllegalArgumentException("Invalid " + (document ? "document" : "collection")
                    + " reference. " + (document ? "Document" : "Collection") + " references must have an "
                    + (document ? "even" : "odd") + " number of segments, but " + path + " has " + segments.length);
        }
        return path;
    }
}
