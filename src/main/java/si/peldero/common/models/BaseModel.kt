/*
 * Supplies a per-language text lookup for models, plus Firestore DocumentReference helpers that
 * add or remove Mappable objects in array fields by their toMap() form.
 */
package si.peldero.common.models

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue

interface BaseModel {
	/**
	 * Used in translating, gets the value from the map with the provided key.
	 */
	fun Map<String, String>.getTranslation(languageId: String, default: String = ""): String {
		return this[languageId]
			?: default
	}
}

fun DocumentReference.addArrayObject(key: String, value: Mappable, map: Map<String, Any>? = null) {
    // Writes sync_flag 2 together with the array union in one update; entries from map are added
    // afterwards and so override either key.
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
    update(key, FieldValue.arrayUnion(*values.map { it.toMap() }.toTypedArray()))
}
