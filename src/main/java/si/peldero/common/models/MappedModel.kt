package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Exclude

/**
 * Base class for all data classes that represent a DTO for the Firestore database
 */
abstract class MappedModel {
    /**
     * Reference to the document in the firebase database
     */
    @Exclude
    @get:Exclude
    @set:Exclude
    lateinit var documentReference: DocumentReference

    /**
     * The related entity id
     */
    @get:Exclude
    @set:Exclude
    var documentId: Long = -1

    /**
     * Update the firebase model.
     *
     * @param function the callback to run when the update was successful
     * @param onError the callback to run when the update was not successful
     * @param block the block to execute
     */
    fun updateFirestoreModel(function: (() -> Unit)? = null,
                             onError: (Throwable) -> Unit,
                             block: (MutableMap<String, Any?>) -> Unit) {
        // documentReference must be set before any update call, or the lateinit access throws.
        val map = mutableMapOf<String, Any?>()
        block(map)
        // An empty block sends no write, and neither callback runs.
        if (map.isNotEmpty()) {
            // An "updated" value set by the block wins; otherwise the device clock is used.
            if (!map.containsKey("updated")) {
                map["updated"] = Timestamp.now()
            }
            // Always overwritten with 2, even if the block put its own sync_flag.
            map["sync_flag"] = 2
            documentReference.update(map)
                    .addOnSuccessListener { function?.invoke() }
                    .addOnFailureListener { onError.invoke(it) }
        }
    }

    /**
     * Update the firebase model.
     *
     * @param function the callback to run when the update was successful
     * @param onError the callback to run when the update was not successful
     * @param block the block to execute
     */
    fun updateFirestoreModelWithoutUpdateDateField(function: (() -> Unit)? = null,
                                                   onError: (Throwable) -> Unit,
                                                   block: (MutableMap<String, Any?>) -> Unit) {
        val map = mutableMapOf<String, Any?>()
        block(map)
        if (map.isNotEmpty()) {
            // Same as updateFirestoreModel, but no "updated" timestamp is added.
            map["sync_flag"] = 2
            documentReference.update(map)
                    .addOnSuccessListener { function?.invoke() }
                    .addOnFailureListener { onError.invoke(it) }
        }
    }

    fun updateFirestoreModelWithoutUpdateDateField(vararg fieldsAndAttributes: Pair<String, Any?>,
                                                   onError: (Throwable) -> Unit,
                                                   function: (() -> Unit)? = null) {
        updateFirestoreModelWithoutUpdateDateField(function, onError) { map ->
            // Pairs with a repeated key keep only the last value.
            fieldsAndAttributes.forEach { map[it.first] = it.second }
        }
    }

    fun updateFirestoreModel(vararg fieldsAndAttributes: Pair<String, Any?>,
                             onError: (Throwable) -> Unit,
                             function: (() -> Unit)? = null) {
        updateFirestoreModel(function, onError) { map ->
            fieldsAndAttributes.forEach { map[it.first] = it.second }
        }
    }

    /**
     * Returns the value for the given language, or the fallback's result when it is missing.
     */
    protected fun Map<String, String>.getLangValue(languageId: String,
                                                   function: ((values: Map<String, String>) -> String?)? = null): String? {
        // Values are non-null, so the fallback runs only when the key is absent; with no fallback
        // the result is null.
        return this[languageId] ?: function?.invoke(this)
    }
}
