package si.peldero.common.models

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue

fun DocumentReference.addArrayObject(key: String, value: Mappable, map: Map<String, Any>? = null) {
    // Entries from map are added after these, so a map holding sync_flag or key overrides them.
    val updates = mutableMapOf<String, Any>("sync_flag" to 2, key to FieldValue.arrayUnion(value.toMap()))

    map?.let {
        updates.putAll(it)
    }

    update(updates)
}

fun DocumentReference.removeArrayObject(key: String, value: Mappable) {
    update(key, FieldValue.arrayRemove(value.toMap()))
}

fun DocumentReference.addArrayObjects(key: String, values: List<Mappable>) {
    update(key, Mappable.toMapFromList(values))
}
