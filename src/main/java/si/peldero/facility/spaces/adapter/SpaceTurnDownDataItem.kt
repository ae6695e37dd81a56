/*
 * Builds the display state for one space's row in a turn-down list by wrapping a SpaceDataItem and
 * adding turn-down status, the assigned maid and guest summaries. newItem creates the wrapper
 * around a bare SpaceDataItem and immediately runs updateItem. updateItem first refreshes the
 * inner item, then overwrites this object's own mutable fields and returns the same instance. The
 * same update can therefore be run again whenever the space changes. Search values and sort order
 * are read from whatever the last updateItem call stored, so they go stale until it runs again.
 */
package si.peldero.facility.spaces.adapter

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat

import si.peldero.common.models.Attributes
import si.peldero.common.models.CleanupState
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.util.calculateGuestsBirthday
import si.peldero.facility.util.dip
import si.peldero.facility.util.getSpaceStatusTranslation

/**
 * Every display field is a var with a neutral default, so an item is only meaningful after
 * updateItem has run; sortOrder's default is read from spaceDataItem once, at construction.
 */
data class SpaceTurnDownDataItem(
    val spaceDataItem: SpaceDataItem,
    var spaceStatusText: String? = null,
    var maidText: String? = null,

    @DrawableRes
    var turnDownStateIconResId: Int = 0,
    @ColorInt
    var turnDownStateIconTint: Int = Color.WHITE,
    @DrawableRes
    var turnDownStateBgResId: Int = R.drawable.flex_image_button,
    @ColorInt
    var turnDownStateBgTint: Int = Color.WHITE,
    @IdRes
    var turnDownStateBgClipResId: Int? = null,
    var turnDownStateBgClipLevel: Int = 10000,
    var turnDownStateText: String? = null,
    var imageSize: Int = 0,

    var stayOverVisible: Boolean = false,
    var stayOverPrefixText: String? = null,
    var stayOverVipIntegrationVisible: Boolean = false,
    var stayOverVipIntegrationText: String? = null,
    var stayOverBirthDayVisible: Boolean = false,
    var stayOverBirthDayText: String? = null,
    var stayOverVipCommonVisible: Boolean = false,
    var stayOverVipCommonText: String? = null,
    var departureVisible: Boolean = false,
    var departurePrefixText: String? = null,
    var departureVipIntegrationVisible: Boolean = false,
    var departureVipIntegrationText: String? = null,
    var departureBirthDayVisible: Boolean = false,
    var departureBirthDayText: String? = null,
    var departureVipCommonVisible: Boolean = false,
    var departureVipCommonText: String? = null,
    var arrivalVisible: Boolean = false,
    var arrivalPrefixText: String? = null,
    var arrivalVipIntegrationVisible: Boolean = false,
    var arrivalVipIntegrationText: String? = null,
    var arrivalBirthDayVisible: Boolean = false,
    var arrivalBirthDayText: String? = null,
    var arrivalVipCommonVisible: Boolean = false,
    var arrivalVipCommonText: String? = null,
    override var sortOrder: Long = spaceDataItem.sortOrder,
    override val viewType: Int = 3,
) : AbstractSpaceDataItem() {

    // The fallback sort key is the wrapped item's spaceId, not anything derived from turn-down
    // data.
    override val sortOrderDefault: Long = spaceDataItem.spaceId

    // listOfNotNull drops texts left null, such as VIP texts for empty lists; the three birthday
    // texts are never searchable.
    override fun getSearchValues(): List<String> = spaceDataItem.getSearchValues() + listOfNotNull(
        spaceStatusText, turnDownStateText, maidText,
        stayOverPrefixText, stayOverVipCommonText, stayOverVipIntegrationText,
        departurePrefixText, departureVipCommonText, departureVipIntegrationText,
        arrivalPrefixText, arrivalVipCommonText, arrivalVipIntegrationText,
    )

    // A data-class copy would share the same spaceDataItem reference, so the copy gets
    // spaceDataItem.copy() instead of the original's inner item.
    override fun copyData(): SpaceTurnDownDataItem = copy(spaceDataItem = spaceDataItem.copy())

    // Mutates this item in place from the space and returns this; users maps an assignee id to a
    // display name.
    fun updateItem(
        context: Context,
        sharedPreferences: SharedPreferences,
        cleanupType: SpacesType,
        space: Space,
        users: Map<Long, String>,
        languageId: String,
    ): SpaceTurnDownDataItem {
        // The inner item is updated first because sortOrder is copied from it at the end of this
        // method.
        spaceDataItem.updateItem(context, sharedPreferences, cleanupType, space, languageId)
        // The cleanup is always looked up as TurnDown; cleanupType only reaches the inner item's
        // update.
        val cleanup = space.getCleanup(SpacesType.TurnDown)
        spaceStatusText = String.format(
            "%s: %s",
            TranslationUtil.getString(context, R.string.room),
            space.getSpaceStatusTranslation(context)
        )
        // When there is no cleanup or its assignee is missing from users, the lookup yields null
        // and the translated "unknown" text is shown, e.g. "Maid: Unknown".
        val user = users[cleanup?.assignedToId]
        maidText =
            String.format(
                "%s: %s",
                si.peldero.common.utils.TranslationUtil.getString(context, si.peldero.facility.R.string.maid),
                user ?: si.peldero.common.utils.TranslationUtil.getString(context, si.peldero.facility.R.string.unknown),
            )

        // These assignments set the baseline look, an outlined button tinted with the primary
        // color; the state branches below override only what differs.
        val whiteColor = ContextCompat.getColor(context, R.color.white)
        val primaryColor = ContextCompat.getColor(context, R.color.primary)
        val turnDownState = cleanup?.getCleanupState()
        turnDownStateIconTint = primaryColor
        turnDownStateBgResId = R.drawable.flex_image_button_stroke
        turnDownStateBgTint = primaryColor
        // Branch order sets precedence: the do-not-disturb attribute wins over any cleanup state,
        // and a missing cleanup comes next, before any state is examined.
        turnDownStateText = when {
            space.attributes?.contains(Attributes.TURN_DOWN_DO_NOT_DISTURB) == true -> {
                turnDownStateIconResId = R.drawable.ic_minus
                si.peldero.common.utils.TranslationUtil.getString(context, si.peldero.facility.R.string.turndown_donotdisturbe)
            }

            turnDownState == null -> {
                turnDownStateIconResId = R.drawable.ic_question_mark
                si.peldero.common.utils.TranslationUtil.getString(context, si.peldero.facility.R.string.unknown)
            }

            else -> {
                when {
                    // The inner when has no else, so a state not listed keeps the icon set by an
                    // earlier update or the default 0, but still gets its title below.
                    turnDownState == CleanupState.UNCOMPLETED -> turnDownStateIconResId = R.drawable.ic_arrival_empty
                    // In progress switches to a dashed, clipped background; 5000 is half of the
                    // 10000 default clip level.
                    turnDownState == CleanupState.IN_PROGRESS -> {
                        turnDownStateIconResId = R.drawable.ic_confirm
                        turnDownStateBgResId = R.drawable.flex_image_button_stroke_dashed_clipped
                        turnDownStateBgClipResId = R.id.progressBackgroundClip
                        turnDownStateBgClipLevel = 5000
                    }

                    turnDownState == CleanupState.PAUSED -> {
                        turnDownStateIconResId = R.drawable.ic_on_hold
                    }

                    // Done and approved are the only states with a filled background and a white
                    // icon.
                    turnDownState == CleanupState.DONE || turnDownState == CleanupState.APPROVED -> {
                        turnDownStateIconResId = R.drawable.ic_confirm
                        turnDownStateIconTint = whiteColor
                        turnDownStateBgResId = R.drawable.flex_image_button
                        turnDownStateBgTint = primaryColor
                    }

                    turnDownState == CleanupState.DELETED -> {
                        turnDownStateIconResId = R.drawable.ic_slash
                    }
                }
                // DONE shows a dedicated turn-down "completed" string; every other state,
                // including APPROVED, uses the state's own titleResId.
                val state =
                    if (turnDownState == CleanupState.DONE) si.peldero.facility.R.string.turndown_completed
                    else turnDownState.titleResId

                si.peldero.common.utils.TranslationUtil.getString(context, state)
            }
        }

        // The icon size is 13 dp converted to pixels for the current display.
        imageSize = context.dip(13)

        // stay over
        // The per-attribute visibility flags below are locals; only the combined section flag is stored.
        val stayOverReservations = space.stayOverReservations.toList()
        // Pax sums each reservation's guest_count, so it can differ from the number of guest
        // entries.
        val stayOverPax = stayOverReservations.sumOf { it.guest_count }
        val stayOverGuests = stayOverReservations.mapTo(mutableListOf()) { it.guests }.flatten()
        // distinctBy keeps the first guest per country, including one null-country guest, which
        // mapNotNull then removes. Countries SI, SI, null, AT become SI, null, AT and then [SI,
        // AT].
        val stayOverDistinctGuestsByCountry =
            stayOverGuests.distinctBy { it.country }
        val stayOverGuestsCountry =
            stayOverDistinctGuestsByCountry.mapNotNull { it.country }

        // Gives "Guests: 3 [SI, AT]" when countries exist and "Guests: 3" when none do; the label
        // is translated.
        stayOverPrefixText = String.format(
            "%s: %s%s",
            TranslationUtil.getString(context, R.string.guests),
            stayOverPax,
            if (stayOverGuestsCountry.isNotEmpty()) stayOverGuestsCountry.joinToString(
                separator = ", ",
                prefix = " [",
                postfix = "]"
            ) else ""
        )

        // VIP entries from all stay-over reservations are flattened in reservation order and
        // joined with commas; an empty list leaves the text null.
        val stayOverVipIntegrationList =
            stayOverReservations.mapTo(mutableListOf()) { it.attrVipIntegrationList }.flatten()
        val stayOverVipIntegrationVisible = stayOverVipIntegrationList.isNotEmpty()
        stayOverVipIntegrationText =
            if (stayOverVipIntegrationVisible) stayOverVipIntegrationList.joinToString(", ") else null

        // Only guests whose birthday is today are kept, and the text lists their ages, e.g. ages
        // 30 and 7 give "30, 7".
        val stayOverBirthDayList =
            stayOverReservations.mapTo(mutableListOf()) { it.calculateGuestsBirthday() }.flatten()
                .filter { it.isToday }
        val stayOverBirthDayVisible = stayOverBirthDayList.isNotEmpty()
        stayOverBirthDayText =
            if (stayOverBirthDayVisible) stayOverBirthDayList.joinToString(", ") { it.age.toString() } else null

        val stayOverVipCommonList =
            stayOverReservations.mapTo(mutableListOf()) { it.attrVipCommonList }.flatten()
        val stayOverVipCommonVisible = stayOverVipCommonList.isNotEmpty()
        stayOverVipCommonText =
            if (stayOverVipCommonVisible) stayOverVipCommonList.joinToString(", ") else null

        // The section flag is true when at least one VIP or birthday list is non-empty; a guest
        // count alone never sets it.
        stayOverVisible =
            stayOverVipIntegrationVisible || stayOverBirthDayVisible || stayOverVipCommonVisible

        // departure
        val departureReservations = space.dueOutReservations.toList()
        // Departure repeats the stay-over derivation over dueOutReservations: pax, distinct
        // countries, VIP lists and today's birthdays.
        val departurePax = departureReservations.sumOf { it.guest_count }
        val departureGuests = departureReservations.mapTo(mutableListOf()) { it.guests }.flatten()
        val departureDistinctGuestsByCountry = departureGuests.distinctBy { it.country }
        val departureGuestsCountry = departureDistinctGuestsByCountry.mapNotNull { it.country }

        departurePrefixText = String.format(
            "%s: %s%s",
            TranslationUtil.getString(context, R.string.guests),
            departurePax,
            if (departureGuestsCountry.isNotEmpty()) departureGuestsCountry.joinToString(
                separator = ", ",
                prefix = " [",
                postfix = "]"
            ) else ""
        )

        val departureVipIntegrationList =
            departureReservations.mapTo(mutableListOf()) { it.attrVipIntegrationList }.flatten()
        val departureVipIntegrationVisible = departureVipIntegrationList.isNotEmpty()
        departureVipIntegrationText =
            if (departureVipIntegrationVisible) departureVipIntegrationList.joinToString(", ") else null

        val departureBirthDayList =
            departureReservations.mapTo(mutableListOf()) { it.calculateGuestsBirthday() }.flatten()
                .filter { it.isToday }
        val departureBirthDayVisible = departureBirthDayList.isNotEmpty()
        departureBirthDayText =
            if (departureBirthDayVisible) departureBirthDayList.joinToString(", ") { it.age.toString() } else null

        val departureVipCommonList =
            departureReservations.mapTo(mutableListOf()) { it.attrVipCommonList }.flatten()
        val departureVipCommonVisible = departureVipCommonList.isNotEmpty()
        departureVipCommonText =
            if (departureVipCommonVisible) departureVipCommonList.joinToString(", ") else null

        // As with stay-over, guests alone leave departureVisible false.
        departureVisible =
            departureVipIntegrationVisible || departureBirthDayVisible || departureVipCommonVisible

        // arrival
        val arrivalReservations = space.dueInReservations.toList()
        // Arrival repeats the same derivation over dueInReservations.
        val arrivalPax = arrivalReservations.sumOf { it.guest_count }
        val arrivalGuests = arrivalReservations.mapTo(mutableListOf()) { it.guests }.flatten()
        val arrivalDistinctGuestsByCountry = arrivalGuests.distinctBy { it.country }
        val arrivalGuestsCountry = arrivalDistinctGuestsByCountry.mapNotNull { it.country }

        arrivalPrefixText = String.format(
            "%s: %s%s",
            TranslationUtil.getString(context, R.string.guests),
            arrivalPax,
            if (arrivalGuestsCountry.isNotEmpty()) arrivalGuestsCountry.joinToString(
                separator = ", ",
                prefix = " [",
                postfix = "]"
            ) else ""
        )

        val arrivalVipIntegrationList =
            arrivalReservations.mapTo(mutableListOf()) { it.attrVipIntegrationList }.flatten()
        val arrivalVipIntegrationVisible = arrivalVipIntegrationList.isNotEmpty()
        arrivalVipIntegrationText =
            if (arrivalVipIntegrationVisible) arrivalVipIntegrationList.joinToString(", ") else null

        val arrivalBirthDayList =
            arrivalReservations.mapTo(mutableListOf()) { it.calculateGuestsBirthday() }.flatten()
                .filter { it.isToday }
        val arrivalBirthDayVisible = arrivalBirthDayList.isNotEmpty()
        arrivalBirthDayText =
            if (arrivalBirthDayVisible) arrivalBirthDayList.joinToString(", ") { it.age.toString() } else null

        val arrivalVipCommonList =
            arrivalReservations.mapTo(mutableListOf()) { it.attrVipCommonList }.flatten()
        val arrivalVipCommonVisible = arrivalVipCommonList.isNotEmpty()
        arrivalVipCommonText =
            if (arrivalVipCommonVisible) arrivalVipCommonList.joinToString(", ") else null

        // As in the other sections, only the VIP and birthday lists set arrivalVisible.
        arrivalVisible =
            arrivalVipIntegrationVisible || arrivalBirthDayVisible || arrivalVipCommonVisible

        // The constructor default captured sortOrder only once, so it is copied again after the
        // inner update may have changed it.
        sortOrder = spaceDataItem.sortOrder

        // Returning this lets newItem build and populate an item in one expression.
        return this
    }

    companion object {
        /**
         * The inner item starts with just the space id and its document reference id; updateItem
         * fills in everything else before the item is returned.
         */
        fun newItem(
            context: Context,
            sharedPreferences: SharedPreferences,
            cleanupType: SpacesType,
            space: Space,
            users: Map<Long, String>,
            languageId: String,
        ): SpaceTurnDownDataItem = SpaceTurnDownDataItem(
            spaceDataItem = SpaceDataItem(space.id, space.documentReference.id)
        ).updateItem(context, sharedPreferences, cleanupType, space, users, languageId)
    }
}
