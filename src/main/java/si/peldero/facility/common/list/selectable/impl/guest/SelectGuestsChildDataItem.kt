package si.peldero.facility.common.list.selectable.impl.guest

import si.peldero.common.models.Guest
import si.peldero.common.models.Reservation
import si.peldero.common.utils.UserSettings
import si.peldero.facility.common.list.AbstractChildDataItem

/**
 * Sealed class representing the different types of guest items in a selectable guest list.
 * @property guest The saved guest data this item shows.
 * @property spacePrefix The space prefix shown with the guest item.
 */
sealed class SelectGuestsChildDataItem : AbstractChildDataItem() {

    abstract var guest: SelectGuestsFragment.SavedDataItem
    abstract val spacePrefix: String

    /**
     * Null fields are dropped, so only the fields a guest actually has take part in search.
     */
    override fun getSearchValues(): List<String> {
        return listOf(
            guest.firstName,
            guest.lastName,
            guest.address,
            guest.email,
            guest.phoneNumber,
        ).filterNotNull()
    }

    /**
     * Mutates this item in place and returns the same instance, so other holders of it see the
     * change. Leaving out isSelected keeps the current selection.
     */
    fun update(
        guestData: SelectGuestsFragment.SavedDataItem,
        isSelected: Boolean = this.isSelected,
    ): SelectGuestsChildDataItem {
        this.guest = guestData
        this.isSelected = isSelected
        return this
    }

    /**
     * Represents a guest item, optionally created from a guest and its reservation.
     */
    data class GuestItem(
        override var guest: SelectGuestsFragment.SavedDataItem,
        override val spacePrefix: String,
        override var isSelected: Boolean = false,
        override val viewType: Int = 2,
        override var sortOrder: Long = 0L,
    ) : SelectGuestsChildDataItem() {
        companion object {
            /**
             * Create a new instance of [GuestItem].
             * By default [isSelected] is true.
             */
            fun new(
                guest: SelectGuestsFragment.SavedDataItem.Guest,
                spacePrefix: String,
                isSelected: Boolean = true,
                viewType: Int = 2,
            ): GuestItem {
                // Starts selected by default, unlike the constructor, which defaults to
                // unselected.
                return GuestItem(
                    guest = guest,
                    spacePrefix = spacePrefix,
                    isSelected = isSelected,
                    viewType = viewType,
                )
            }

            /**
             * Create a new instance of [GuestItem] from a guest and its reservation.
             * The name is replaced by [unknownText] when the user may not see guest names.
             */
            fun new(
                guest: Guest,
                reservation: Reservation,
                spacePrefix: String,
                group: String?,
                unknownText: String,
                isSelected: Boolean = false,
                viewType: Int = 2,
            ): GuestItem {
                // The ids are always copied, so the item stays tied to its guest, reservation and
                // space even when the name is hidden.
                return GuestItem(
                    guest = SelectGuestsFragment.SavedDataItem.Guest(
                        id = guest.id,
                        reservationId = reservation.id,
                        spaceId = reservation.id_space,
                        spaceText = group,
                        firstName = if (UserSettings.canSeeGuestName()) guest.firstname else unknownText,
                        lastName = if (UserSettings.canSeeGuestName()) guest.lastname else "",
                    ),
                    spacePrefix = spacePrefix,
                    isSelected = isSelected,
                    viewType = viewType
                )
            }
        }

        override fun copyData(): GuestItem {
            // copy() alone would keep the same guest reference, so the guest is passed through its
            // own copyData().
            return this.copy(
                guest = this.guest.copyData(),
            )
        }
    }

    /**
     * Represents a "custom" guest item.
     */
    data class CustomGuestItem(
        override var guest: SelectGuestsFragment.SavedDataItem,
        override val spacePrefix: String,
        override var isSelected: Boolean = false,
        override val viewType: Int = 5,
        override var sortOrder: Long = 0L,
    ) : SelectGuestsChildDataItem() {
        companion object {
            /**
             * Create a new instance of [CustomGuestItem].
             * By default [isSelected] is true.
             */
            fun new(
                guest: SelectGuestsFragment.SavedDataItem.CustomGuest,
                spacePrefix: String,
                isSelected: Boolean = true,
                viewType: Int = 5,
            ): CustomGuestItem {
                return CustomGuestItem(
                    guest = guest,
                    spacePrefix = spacePrefix,
                    isSelected = isSelected,
                    viewType = viewType,
                )
            }

            /**
             * Takes any SavedDataItem, not only CustomGuest. isSelected has no default here and
             * must be given.
             */
            fun new(
                guest: SelectGuestsFragment.SavedDataItem,
                spacePrefix: String,
                isSelected: Boolean,
                viewType: Int = 5
            ): CustomGuestItem {
                return CustomGuestItem(
                    guest = guest,
                    spacePrefix = spacePrefix,
                    isSelected = isSelected,
                    viewType = viewType,
                )
            }
        }

        /**
         * Same as GuestItem.copyData: the guest goes through its own copyData() rather than
         * sharing the reference.
         */
        override fun copyData(): CustomGuestItem {
            return this.copy(
                guest = this.guest.copyData(),
            )
        }
    }

}
