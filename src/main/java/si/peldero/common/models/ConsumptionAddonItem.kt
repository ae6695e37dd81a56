/*
 * Holds one priced addon item read from a Firestore document, with optional overrides per addon
 * type. The secondary constructor and parseData parse the same keys: the first builds a new
 * instance, and the second overwrites this one and returns it. Optional fields that are missing or
 * of the wrong type fall back to the companion defaults. getConsumptionSortOrder and
 * getConsumptionMaxQuantity prefer a matching entry in addons and otherwise use the item's own
 * values.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import si.peldero.common.models.common.AddonType

data class ConsumptionAddonItem(
	var id: Long = -1,
	var category: String? = null,
	var price: Double = DEFAULT_PRICE,
	var sortOrder: Int = DEFAULT_ORDER,
	var maxQuantity: Int = DEFAULT_MAX_QUANTITY,
	var addonIds: List<Int> = emptyList(),
	var addons: Map<String, Addon> = emptyMap(),
	var langTitle: Map<String, String> = emptyMap(),
	var created: Timestamp? = null,
	var updated: Timestamp? = null
): FirestoreModel<ConsumptionAddonItem>() {

	companion object {
		const val COLLECTION = "consumption_addon_items"
		const val DEFAULT_PRICE = 0.0
		const val DEFAULT_ORDER = 1
		const val DEFAULT_MAX_QUANTITY = 99

		// field keys
		const val FIELD_ID = "id"
		const val FIELD_CATEGORY = "category"
		const val FIELD_PRICE = "price"
		const val FIELD_SORT_ORDER = "sort_order"
		const val FIELD_MAX_QUANTITY = "max_quantity"
		const val FIELD_ADDON_IDS = "id_addons"
		const val FIELD_ADDONS = "addons"
		const val FIELD_LANG_TITLE = "lang_title"
		const val FIELD_CREATED_DATE = "created"
		const val FIELD_UPDATED_DATE = "updated"
	}

	/**
	 * The id uses a hard cast, so a missing or non-Long id throws. Sort order and max quantity
	 * accept only Long, which is how Firestore returns integers, while price accepts any Number.
	 */
	constructor(map: Map<String, Any?>) : this(
		map[FIELD_ID] as Long,
		map[FIELD_CATEGORY] as? String,
		(map[FIELD_PRICE] as? Number)?.toDouble() ?: DEFAULT_PRICE,
		(map[FIELD_SORT_ORDER] as? Long)?.toInt() ?: DEFAULT_ORDER,
		(map[FIELD_MAX_QUANTITY] as? Long)?.toInt() ?: DEFAULT_MAX_QUANTITY,
		(map[FIELD_ADDON_IDS] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList(),
		(map[FIELD_ADDONS] as? Map<String, Any?>)?.map { (key, value) ->
			key to Addon(value as Map<String, Any?>)
		}?.toMap() ?: emptyMap(),
		(map[FIELD_LANG_TITLE] as? Map<String, String>) ?: emptyMap(),
		map[FIELD_CREATED_DATE] as? Timestamp,
		map[FIELD_UPDATED_DATE] as? Timestamp
	)

	/**
	 * The id is read first, so a bad id throws before any field of this instance changes.
	 */
	override fun parseData(map: Map<String, Any?>): ConsumptionAddonItem {
		id = map[FIELD_ID] as Long
		category = map[FIELD_CATEGORY] as? String
		price = (map[FIELD_PRICE] as? Number)?.toDouble() ?: DEFAULT_PRICE
		sortOrder = (map[FIELD_SORT_ORDER] as? Long)?.toInt() ?: DEFAULT_ORDER
		maxQuantity = (map[FIELD_MAX_QUANTITY] as? Long)?.toInt() ?: DEFAULT_MAX_QUANTITY
		// Entries that are not numbers are dropped, and doubles are truncated, so [1, "x", 2.7]
		// becomes [1, 2].
		addonIds = (map[FIELD_ADDON_IDS] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()
		addons = (map[FIELD_ADDONS] as? Map<String, Any?>)?.map { (key, value) ->
			key to Addon(value as Map<String, Any?>)
		}?.toMap() ?: emptyMap()
		langTitle = (map[FIELD_LANG_TITLE] as? Map<String, String>) ?: emptyMap()
		created = map[FIELD_CREATED_DATE] as? Timestamp
		updated = map[FIELD_UPDATED_DATE] as? Timestamp
		return this
	}

	fun getConsumptionSortOrder(addonType: AddonType): Int {
		// For an AddonType with id 3 this looks up the key "3". If there is no entry for that key,
		// the item's own sortOrder is returned.
		return addons[addonType.id.toString()]?.order ?: sortOrder
	}

	fun getConsumptionMaxQuantity(addonType: AddonType): Int {
		return addons[addonType.id.toString()]?.maxQuantity ?: maxQuantity
	}
}
