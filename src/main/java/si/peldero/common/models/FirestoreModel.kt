/*
 * Base for Firestore-backed models: adds a Gson-serialized document reference id kept out of
 * Firestore mapping, and requires a parseData implementation.
 */
package si.peldero.common.models

import com.google.firebase.firestore.Exclude
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

abstract class FirestoreModel<T> : MappedModel() {
    /**
     * Being lateinit, reading it before assignment throws.
     */
    @Exclude
    @get:Exclude
    @set:Exclude
    @SerializedName("document_reference_id")
    @Expose
    lateinit var documentReferenceId: String

    @Throws(Exception::class)
    abstract fun parseData(map: Map<String, Any?>): T
}
