/*
 * Holds one addon row for the flexible list and lets it cross a Parcel. The two factory methods
 * build a row in one of two ways. One takes the id, localized title, maximum and sort order from a
 * ConsumptionAddonItem. The other takes a custom tag and title and keeps the default limits.
 * writeToParcel and CREATOR must handle the fields in the same order, and the click lambda does
 * not survive the round trip.
 */
package si.peldero.facility.consumption.addedit

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.DrawableRes


import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.models.common.AddonType
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

/**
 * quantity and areNumbersShown are mutable so a row can change in place, while copyData returns a
 * separate instance through the data-class copy, so changing its vars leaves the original
 * untouched.
 */
data class AddonDataItem(
    val addonItemId: Long = 0,
    val customTag: String? = null,
    val titleText: String,
    var quantity: Int = 0,
    val maxQuantity: Int = 99,
    var areNumbersShown: Boolean = false,
    val sortOrder: Int = 1,
    @DrawableRes val iconResId: Int = 0,
    @DrawableRes val selectableBgResId: Int = 0,
    val onClickListener: (AddonDataItem.(Int) -> Unit)? = null,
) : FlexListAdapter.DataItem(), Parcelable {

    /**
     * Search matches on the title or on the quantity as text; for example, a row with quantity 3
     * is found by searching for "3".
     */
    override fun getSearchValues(): List<String> {
        return listOfNotNull(titleText, quantity.toString())
    }

    override fun copyData(): AddonDataItem = copy()

    /**
     * The field order here is the contract with createFromParcel, and the Boolean is written as an
     * Int of 1 or 0 because Parcel gets it through writeInt.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(addonItemId)
        parcel.writeString(customTag)
        parcel.writeString(titleText)
        parcel.writeInt(quantity)
        parcel.writeInt(maxQuantity)
        parcel.writeInt(if (areNumbersShown) 1 else 0)
        parcel.writeInt(sortOrder)
        parcel.writeInt(iconResId)
        parcel.writeInt(selectableBgResId)
        // The click listener is not kept across a parcel; it reads back as null.
        parcel.writeSerializable(null)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        fun newItem(
            addonType: AddonType,
            consumptionsItem: ConsumptionAddonItem,
            quantity: Int,
            languageId: String,
            @DrawableRes
            selectableBgResId: Int,
            onClickListener: (AddonDataItem.(Int) -> Unit)?
        ): AddonDataItem {
            // The title is looked up by languageId and falls back to an empty string when that
            // language has no entry; the maximum and sort order both depend on addonType.
            return AddonDataItem(
                consumptionsItem.id,
                titleText = consumptionsItem.langTitle[languageId] ?: "",
                quantity = quantity,
                maxQuantity = consumptionsItem.getConsumptionMaxQuantity(addonType),
                sortOrder = consumptionsItem.getConsumptionSortOrder(addonType),
                iconResId = when (addonType) {
                    // Maintenance parts use a fixed repair icon, and every other type uses the
                    // icon its AddonType carries.
                    AddonType.MAINTENANCE_PARTS -> R.drawable.ic_menu_repairs
                    else -> addonType.iconResId
                },
                selectableBgResId = selectableBgResId,
                onClickListener = onClickListener
            )
        }

        fun newCustomItem(
            addonType: AddonType,
            customTag: String,
            quantity: Int,
            itemTitle: String,
            selectableBgResId: Int,
            onClickListener: (AddonDataItem.(Int) -> Unit)?
        ): AddonDataItem {
            // A custom row gets no addon id, so it stays 0, and carries customTag instead. It
            // keeps the default maximum of 99 and sort order of 1.
            return AddonDataItem(
                customTag = customTag,
                titleText = itemTitle,
                quantity = quantity,
                iconResId = when (addonType) {
                    AddonType.MAINTENANCE_PARTS -> R.drawable.ic_menu_repairs
                    else -> addonType.iconResId
                },
                selectableBgResId = selectableBgResId,
                onClickListener = onClickListener
            )
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<AddonDataItem> {
            override fun createFromParcel(parcel: Parcel): AddonDataItem {
                // Reads in exactly the order writeToParcel wrote. titleText is asserted non-null
                // because it was written from a non-null property.
                return AddonDataItem(
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readSerializable() as (AddonDataItem.(Int) -> Unit)?
                )
            }

            override fun newArray(size: Int): Array<AddonDataItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
