/*
 * Holds one record of addon items consumed for a user, a facility and a list of assignments,
 * stored under the Firestore collection named in COLLECTION, with each property mapped to a
 * Firestore field name. An instance is filled either by the Firestore mapper through the
 * no-argument constructor and setters, or by parseData from a raw document map, which also builds
 * the nested AddonItem and CustomAddonItem entries. copyDataModel makes a working copy, and
 * dataChanges compares that copy with an earlier snapshot, returning a DataChanges value with one
 * bit flag per changed field. The nested Model classes join stored items with ConsumptionAddonItem
 * catalogue entries to get titles, prices, sort order and totals.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import si.peldero.common.models.common.AddonType
import si.peldero.common.models.common.DataChanges

/**
 * The -1L ids mark an unset record, and updated defaults to created, so a new instance starts with
 * equal timestamps.
 */
data class AssignmentConsumption(
    @get:PropertyName(FIELD_ID) @set:PropertyName(FIELD_ID) var id: Long = -1L,
    @get:PropertyName(FIELD_USER) @set:PropertyName(FIELD_USER) var userId: Long = -1L,
    @get:PropertyName(FIELD_ADDON_TYPE) @set:PropertyName(FIELD_ADDON_TYPE) var addonId: Int = DEFAULT_ADDON_TYPE.id,
    @get:PropertyName(FIELD_FACILITY) @set:PropertyName(FIELD_FACILITY) var facilityId: Long = -1L,
    @get:PropertyName(FIELD_ASSIGNMENTS) @set:PropertyName(FIELD_ASSIGNMENTS) var assignmentIds: List<Long> = listOf(),
    @get:PropertyName(FIELD_CREATED_DATE) @set:PropertyName(FIELD_CREATED_DATE) var created: Timestamp = Timestamp.now(),
    @get:PropertyName(FIELD_UPDATED_DATE) @set:PropertyName(FIELD_UPDATED_DATE) var updated: Timestamp = created,
    @get:PropertyName(FIELD_QUANTITY_SUM) @set:PropertyName(FIELD_QUANTITY_SUM) var quantitySum: Int = 0,
    @get:PropertyName(FIELD_NEW_ADDON_ITEMS) @set:PropertyName(FIELD_NEW_ADDON_ITEMS) var addonItems: List<AddonItem> = listOf(),
    @get:PropertyName(FIELD_CUSTOM_ADDON_ITEMS) @set:PropertyName(FIELD_CUSTOM_ADDON_ITEMS) var customAddonItems: Map<String, CustomAddonItem> = mapOf(),
    @get:PropertyName(FIELD_SYNC_FLAG) @set:PropertyName(FIELD_SYNC_FLAG) var syncFlag: Int = 0
) : FirestoreModel<AssignmentConsumption>(), ChangedModel<AssignmentConsumption> {

    /**
     * Starts from the defaults and then overwrites every field from the map, so it throws when a
     * required key is missing or has an unexpected type.
     */
    constructor(map: Map<String, Any?>): this() {
        parseData(map)
    }

    @Throws(Exception::class)
    override fun parseData(map: Map<String, Any?>): AssignmentConsumption {
        // Firestore returns integer numbers as Long, so the Int fields are cast to Long first and
        // then narrowed with toInt.
        this.id = map[FIELD_ID] as Long
        this.userId = map[FIELD_USER] as Long
        this.addonId = (map[FIELD_ADDON_TYPE] as Long).toInt()
        this.facilityId = map[FIELD_FACILITY] as Long
        // Optional collections use safe casts, so a missing or wrongly typed entry gives an empty
        // collection instead of an exception.
        this.assignmentIds = (map[FIELD_ASSIGNMENTS] as? List<Long>) ?: listOf()
        this.created = map[FIELD_CREATED_DATE] as Timestamp
        this.updated = map[FIELD_UPDATED_DATE] as Timestamp
        this.quantitySum = (map[FIELD_QUANTITY_SUM] as Long).toInt()
        this.addonItems = (map[FIELD_NEW_ADDON_ITEMS] as? List<Map<String, Any>>)?.map { AddonItem(it) } ?: listOf()
        this.customAddonItems = (map[FIELD_CUSTOM_ADDON_ITEMS] as? Map<String, Map<String, Any?>>)?.map { it.key to CustomAddonItem(it.value) }?.toMap() ?: mapOf()
        this.syncFlag = (map[FIELD_SYNC_FLAG] as Long).toInt()
        return this
    }

    /**
     * copy() is shallow, so the nested items are replaced with their own copies, while
     * assignmentIds still refers to the same list. documentId and documentReference are not
     * constructor properties, which is why they are set by hand.
     */
    override fun copyDataModel(): AssignmentConsumption {
        val result = this.copy()
        result.addonItems = this.addonItems.map { it.copyDataModel() }.toList()
        result.customAddonItems = this.customAddonItems.map { it.key to it.value.copyDataModel() }.toMap()
        result.documentId = this.documentId
        result.documentReference = this.documentReference
        return result
    }

    /**
     * A null oldValue marks every compared field as changed. For example, if only quantitySum goes
     * from 3 to 5, the result holds just CHANGE_QUANTITY_SUM (1024). syncFlag is never compared,
     * so changing only that field gives no flag.
     */
    override fun dataChanges(oldValue: AssignmentConsumption?): DataChanges {
        val changes = DataChanges()
        if (oldValue == null || this.id != oldValue.id) changes.withChange(CHANGE_ID)
        if (oldValue == null || this.userId != oldValue.userId) changes.withChange(CHANGE_USER)
        if (oldValue == null || this.addonId != oldValue.addonId) changes.withChange(CHANGE_ADDON_TYPE)
        if (oldValue == null || this.facilityId != oldValue.facilityId) changes.withChange(CHANGE_FACILITY)
        // These fields use safe calls instead of an explicit null check: oldValue?.x is null when
        // oldValue is null, and null never equals the non-null value, so the flag is still set.
        if (this.assignmentIds != oldValue?.assignmentIds) changes.withChange(CHANGE_ASSIGNMENTS)
        if (this.created != oldValue?.created) changes.withChange(CHANGE_CREATED)
        // Only whole seconds are compared, so timestamps that differ only in nanoseconds do not
        // count as an update.
        if (oldValue == null || this.updated.seconds != oldValue.updated.seconds) changes.withChange(CHANGE_UPDATED)
        if (oldValue == null || this.quantitySum != oldValue.quantitySum) changes.withChange(CHANGE_QUANTITY_SUM)
        if (oldValue == null || this.addonItems.size != oldValue.addonItems.size) changes.withChange(CHANGE_ADDON_ITEMS)
        else {
            // Lists of equal size are compared position by position, so the same items in a
            // different order are flagged as changed.
            for (i in this.addonItems.indices) {
                val changed = this.addonItems[i].dataChanges(oldValue.addonItems[i])
                if (changed.hasChange()) {
                    changes.withChange(CHANGE_ADDON_ITEMS)
                }
            }
        }
        if (oldValue == null || this.customAddonItems.size != oldValue.customAddonItems.size) changes.withChange(CHANGE_CUSTOM_ADDON_ITEMS)
        else {
            // Items are matched by key. A key that is missing from the old map passes null, and
            // the item's own dataChanges treats null as a full change.
            for ((key, value) in this.customAddonItems) {
                val changed = value.dataChanges(oldValue.customAddonItems[key])
                if (changed.hasChange()) {
                    changes.withChange(CHANGE_CUSTOM_ADDON_ITEMS)
                    break
                }
            }
        }
        return changes
    }

    /**
     * A catalogue-backed line item: addonId refers to a ConsumptionAddonItem, and the title and
     * price come from that catalogue entry.
     */
    data class AddonItem(

        @get:PropertyName(FIELD_QUANTITY)
        @set:PropertyName(FIELD_QUANTITY)
        var quantity: Int = 0,

        @get:PropertyName(FIELD_ADDON)
        @set:PropertyName(FIELD_ADDON)
        var addonId: Long = -1L,

        @get:PropertyName(FIELD_COMMENT)
        @set:PropertyName(FIELD_COMMENT)
        var comment: String = "",

        ) : ChangedModel<AddonItem> {

        companion object {
            const val FIELD_ADDON = "id_addon_item"
            const val FIELD_QUANTITY = "quantity"
            const val FIELD_COMMENT = "comment"

            val CHANGE_QUANTITY = DataChanges(1L)
            val CHANGE_COMMENT = DataChanges(2L)

        }

        /**
         * Every key is required here, and a missing or null value throws.
         */
        constructor(map: Map<String, Any>) : this(
            addonId = map[FIELD_ADDON] as Long,
            quantity = (map[FIELD_QUANTITY] as Long).toInt(),
            comment = map[FIELD_COMMENT] as String
        )

        override fun copyDataModel(): AddonItem{
            return this.copy()
        }

        override fun dataChanges(oldValue: AddonItem?): DataChanges {
            val changes = DataChanges()
            if (oldValue == null || this.quantity != oldValue.quantity) changes.withChange(CHANGE_QUANTITY)
            // No explicit null check is needed here, because a String never equals a null
            // oldValue?.comment.
            if (this.comment != oldValue?.comment) changes.withChange(CHANGE_COMMENT)
            return changes
        }

        /**
         * A display row. sum is computed once, when the row is built, for example quantity 3 at
         * price 2.5 gives 7.5. Changing quantity later does not update sum.
         */
        data class Model (
            val id: Long,
            val title: String?,
            var quantity: Int = 0,
            val price: Double = 0.0,
            val sum: Double = quantity * price,
            val comment: String?,
            val order: Int
        ){
            companion object {
                fun newItem(
                    addonItem: AddonItem,
                    baseAddonItem: ConsumptionAddonItem,
                    addonType: AddonType,
                    languageId: String
                ): Model {
                    // The title is the translation for languageId, or null if there is none. The
                    // order comes from the catalogue entry for this consumption's addon type.
                    return Model(
                        baseAddonItem.id,
                        baseAddonItem.langTitle?.get(languageId),
                        addonItem.quantity,
                        baseAddonItem.price,
                        comment = addonItem.comment,
                        order = baseAddonItem.getConsumptionSortOrder(addonType)
                    )
                }
            }
        }

    }

    /**
     * A free-form item with its own tag and title instead of a catalogue id, so it has no price.
     * The parent keeps these items in a map.
     */
    data class CustomAddonItem(

        @get:PropertyName(FIELD_ADDON_TAG)
        @set:PropertyName(FIELD_ADDON_TAG)
        var addon_tag: String = "",

        @get:PropertyName(FIELD_TITLE)
        @set:PropertyName(FIELD_TITLE)
        var title: String = "",

        @get:PropertyName(FIELD_QUANTITY)
        @set:PropertyName(FIELD_QUANTITY)
        var quantity: Int = 0,

        @get:PropertyName(FIELD_COMMENT)
        @set:PropertyName(FIELD_COMMENT)
        var comment: String = "",

        ) : ChangedModel<CustomAddonItem> {

        companion object {
            const val FIELD_ADDON_TAG = "addon_tag"
            const val FIELD_TITLE = "title"
            const val FIELD_QUANTITY = "quantity"
            const val FIELD_COMMENT = "comment"


            /**
             * The flags are distinct powers of two, so several of them can be combined in one
             * DataChanges.
             */
            val CHANGE_ADDON_TAG = DataChanges(1L)
            val CHANGE_TITLE = DataChanges(2L)
            val CHANGE_QUANTITY = DataChanges(4L)
            val CHANGE_COMMENT = DataChanges(8L)

        }

        constructor(map: Map<String, Any?>) : this(
            addon_tag = map[FIELD_ADDON_TAG] as String,
            title = map[FIELD_TITLE] as String,
            quantity = (map[FIELD_QUANTITY] as Long).toInt(),
            comment = map[FIELD_COMMENT] as String
        )

        override fun copyDataModel(): CustomAddonItem{
            return this.copy()
        }

        override fun dataChanges(oldValue: CustomAddonItem?): DataChanges {
            val changes = DataChanges()
            if (this.addon_tag != oldValue?.addon_tag) changes.withChange(CHANGE_ADDON_TAG)
            if (this.title != oldValue?.title) changes.withChange(CHANGE_TITLE)
            if (oldValue == null || this.quantity != oldValue.quantity) changes.withChange(CHANGE_QUANTITY)
            if (this.comment != oldValue?.comment) changes.withChange(CHANGE_COMMENT)
            return changes
        }

    }

    /**
     * The whole consumption prepared for display: sorted rows, plus totals for quantity and price.
     */
    data class Model(
        val consumption: AssignmentConsumption,
        val addonItems: List<AddonItem.Model>,
        val totalQuantity: Int,
        val totalSum: Double
    ) {
        companion object {
            fun newItem(
                consumption: AssignmentConsumption,
                baseAddonItems: List<ConsumptionAddonItem>,
                languageId: String
            ): Model {

                var sum = 0.0
                var quantity = 0
                // When an item's addonId has no catalogue match, a placeholder
                // ConsumptionAddonItem carrying only that id is used, so the row still appears.
                // The rows are sorted by catalogue order once they have all been built.
                val addonItems = consumption.addonItems.map { item ->
                    val base = baseAddonItems.firstOrNull { it.id == item.addonId } ?: ConsumptionAddonItem().apply { id = item.addonId }
                    val model = AddonItem.Model.newItem(item, base, consumption.getAddonType(), languageId)
                    sum += model.sum
                    quantity += model.quantity
                    model
                }.sortedBy { it.order }

                // Custom items add to the quantity but not to the sum. For example, catalogue rows
                // 2×10.0 and 3×4.0 give a sum of 32.0, and a custom item of quantity 1 makes
                // totalQuantity 6 while totalSum stays 32.0.
                var customQuantity = 0
                consumption.customAddonItems.values.forEach { customItem ->
                    customQuantity += customItem.quantity
                }

                return Model(
                    consumption,
                    addonItems,
                    quantity + customQuantity,
                    sum
                )
            }
        }
    }

    @Exclude
    fun getAddonType(): AddonType {
        return AddonType[addonId] ?: DEFAULT_ADDON_TYPE
    }

    companion object {

        const val COLLECTION = "assignment_consumptions"
        const val FIELD_ID = "id"
        const val FIELD_USER = "id_user"
        const val FIELD_ADDON_TYPE = "id_addon"
        const val FIELD_FACILITY = "id_facility"
        const val FIELD_ASSIGNMENTS = "ids_assignments"
        const val FIELD_CREATED_DATE = "created"
        const val FIELD_UPDATED_DATE = "updated"
        const val FIELD_QUANTITY_SUM = "quantity_sum"
        const val FIELD_NEW_ADDON_ITEMS = "new_addon_items"
        const val FIELD_CUSTOM_ADDON_ITEMS = "custom_addon_items"
        const val FIELD_SYNC_FLAG = "sync_flag"

        /**
         * Used both as the default addonId for new instances and as the fallback in getAddonType.
         */
        val DEFAULT_ADDON_TYPE = AddonType.MAINTENANCE_PARTS

        /**
         * Each flag is a separate bit, so dataChanges can merge several of them into one value.
         */
        val CHANGE_ID = DataChanges(1L)
        val CHANGE_USER = DataChanges(2L)
        val CHANGE_ADDON_TYPE = DataChanges(4L)
        val CHANGE_FACILITY = DataChanges(8L)
        val CHANGE_ASSIGNMENTS = DataChanges(16L)
        val CHANGE_CREATED = DataChanges(64L)
        val CHANGE_UPDATED = DataChanges(128L)
        val CHANGE_QUANTITY_SUM = DataChanges(1024L)
        val CHANGE_ADDON_ITEMS = DataChanges(2048L)
        val CHANGE_CUSTOM_ADDON_ITEMS = DataChanges(4096L)

    }


}
