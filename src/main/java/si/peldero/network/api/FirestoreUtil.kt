/*
 * Wraps the shared Firestore instance for the app: enabling the network, shutting it down and
 * clearing its local cache, waiting for pending writes, single and batched writes, and a live
 * listener on one sync document. Every operation runs on one private single-thread dispatcher, so
 * the listener fields and blocking Tasks.await calls are handled one at a time and off the
 * caller's thread. terminate removes the sync listener before shutdown and, once the cache is
 * cleared, starts it again through observeSyncDocument.
 */
package si.peldero.network.api

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.WriteBatch
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit
import si.peldero.common.models.FirestoreModel
import si.peldero.common.models.SyncDocument
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.newSingleThreadDispatcher
import timber.log.Timber

object FirestoreUtil {

    /**
     * One thread, so a terminate cannot overlap a write or a listener restart started through this
     * object.
     */
    private val dispatcher: ExecutorCoroutineDispatcher = newSingleThreadDispatcher()

    /**
     * Enables Firestore network access.
     *
     * Errors are passed to [onError] on [callbackDispatcher].
     */
    fun enableNetwork(callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
                      onError: (Throwable) -> Unit): Job =
        launchOn(dispatcher, { let { e -> withContext(callbackDispatcher) { onError(e) } } }) {
            Tasks.await(FirebaseFirestore.getInstance().enableNetwork())
        }

    fun terminate(context: Context,
                  callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
                  onTerminateError: (Throwable) -> Unit,
                  onClearPersistenceError: (Throwable) -> Unit,
                  onSuccess: () -> Unit) =
            launchOn(dispatcher, { let { e -> withContext(callbackDispatcher) { onTerminateError(e) } } }) {
                // The listener belongs to the instance about to be terminated, so it is dropped
                // first.
                syncDocumentListener?.remove()
                syncDocumentListener = null

                // If this throws, the failure goes to onTerminateError and the cache is left as it
                // is.
                Tasks.await(FirebaseFirestore.getInstance().terminate())
                try {
                    // Firestore only allows clearPersistence while the instance is not running,
                    // hence after terminate.
                    Tasks.await(FirebaseFirestore.getInstance().clearPersistence())
                    FirebaseApp.initializeApp(context)
                    observeSyncDocument()
                    withContext(callbackDispatcher) {
                        onSuccess()
                    }
                } catch (e: Exception) {
                    // The app is initialized again even when clearing fails, but the sync listener
                    // is not restarted on this path.
                    FirebaseApp.initializeApp(context)
                    withContext(callbackDispatcher) {
                        onClearPersistenceError(e)
                    }
                }
            }

    /**
     * Both callbacks run on the single worker thread, not on the main thread.
     */
    fun waitForPendingWrites(onError: (Throwable) -> Unit, onSuccess: () -> Unit): Job =
        launchOn(dispatcher, { let { e -> onError(e) } }) {
            val pendingWrites = FirebaseFirestore.getInstance().waitForPendingWrites()
            // await throws after 10 seconds, or on failure or cancellation, and that throw reaches
            // the error handler; otherwise the success branch below runs.
            Tasks.await(pendingWrites, 10, TimeUnit.SECONDS)
            pendingWrites.exception?.let { e -> onError(e) }
                    ?: if (pendingWrites.isCanceled) onError(Throwable("FirestoreUtil.waitForPendingWrites job was canceled."))
                    else if (pendingWrites.isSuccessful) onSuccess()
                    else Unit
        }

    /**
     * Failures are logged and then passed to onError if it is given; both callbacks run on the
     * worker thread.
     */
    fun set(document: FirestoreModel<*>, onError: ((Throwable) -> Unit)? = null, onSuccess: (() -> Unit)? = null): Job =
            launchOn(dispatcher, { let { e  ->
                Timber.e(e, "Error setting document $document")
                onError?.invoke(e)
            } }) {
                val docSet = document.documentReference.set(document)
                Tasks.await(docSet)
                docSet.exception?.let{ e -> throw e }
                    ?: if(!docSet.isSuccessful) throw Throwable("Firestore DocumentReference.set was not successful.")
                    else onSuccess?.invoke()
            }

    /**
     * The block only queues writes; the commit then blocks the worker thread, and a failed commit
     * is thrown to the suspended caller.
     */
    suspend fun batch(batchBlock: WriteBatch.() -> Unit) {
        withContext(dispatcher) {
            val batch = FirebaseFirestore.getInstance().batch()
            batch.apply(batchBlock)
            Tasks.await(batch.commit())
        }
    }

    fun restartDocSyncListener(): Job =
            launchOn(dispatcher, { let { e -> Timber.e(e, "Error on listening to sync document.") } }) {
                observeSyncDocument()
            }

    /**
     * Kept between snapshots so that later data is parsed into the same object.
     */
    private var syncDocument: SyncDocument? = null
    private var syncDocumentListener: ListenerRegistration? = null
    /**
     * Epoch milliseconds of the sync document's updated field; 0 until a snapshot arrives or when
     * the field is missing.
     */
    var syncDocumentTime: Long = 0

    /**
     * The previous registration is removed first, so repeated calls leave a single active
     * listener.
     */
    suspend fun observeSyncDocument(): ListenerRegistration = withContext(dispatcher) {
        syncDocumentListener?.remove()
        FirebaseFirestore.getInstance().collection("sync").document("1").addSnapshotListener { snapshot, e ->
            e?.let { Timber.e(e, "Error on listening to sync document.") }
                ?: snapshot?.let { s ->
                    try {
                        val map = s.data ?: throw Throwable("snapshot data map is NULL.")
                        // The first snapshot builds a new SyncDocument; later ones are parsed into
                        // the stored object.
                        val document = syncDocument?.parseData(map) ?: SyncDocument(map)
                        document.documentReference = s.reference
                        document.documentReferenceId = s.reference.id
                        // Derived from the id string; for example, id "1" has hashCode 49, giving
                        // 49L.
                        document.documentId = s.id.hashCode().toLong()
                        syncDocument = document
                        val date = document.updated?.toDate()
                        syncDocumentTime = date?.time ?: 0L
                        Timber.i("Listening to sync document. Updated at: $date")
                    } catch (e: Throwable) {
                        // A bad snapshot is only logged; the stored document and time keep their
                        // previous values.
                        Timber.e(e, "Error on listening to sync document. data: ${s.data}")
                    }
                } ?: Timber.e("Error on listening to sync document. Snapshot is NULL!")
        }.apply { syncDocumentListener = this }
    }
}
