/*
 * Builds the display state of one space card in a list from a Space model. newItem creates an item
 * keyed by the space id and document reference id, then updateItem fills the icon flags, resource
 * ids, colours, padding and sort keys from the space, the cleanup type, the view type, user
 * settings and developer preferences. updateItem changes the item in place and returns it, so the
 * same instance can be refreshed when the space changes, while copyData gives a separate copy
 * through the data class copy. The sort keys and search values serve the members of
 * AbstractSpaceDataItem, and matchingFilters comes from SpaceFilterUtil.
 */
package si.peldero.facility.spaces.adapter

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList

import androidx.core.content.ContextCompat

import com.google.firebase.Timestamp

import java.util.Calendar
import java.util.Collections
import java.util.TimeZone

import si.peldero.common.models.AssignmentType
import si.peldero.common.models.Attributes
import si.peldero.common.models.CleanupState
import si.peldero.common.models.Reservation
import si.peldero.common.models.Settings
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.common.models.Status
import si.peldero.common.models.common.AddonType
import si.peldero.common.preferences.getDeveloperOptionSeeIds
import si.peldero.common.preferences.getDeveloperOptionSeeSyncState
import si.peldero.common.utils.UserSettings
import si.peldero.facility.R
import si.peldero.facility.spaces.filter.SpaceFilterUtil
import si.peldero.facility.util.SpaceViewType
import si.peldero.facility.util.calculateGuestsBirthday
import si.peldero.facility.util.dip
import si.peldero.facility.util.getCardBackground
import si.peldero.facility.util.getIconTint
import si.peldero.facility.util.getStripeBackground
import si.peldero.facility.util.getStripeBackgroundTintRes
import si.peldero.facility.util.getTextColor
import si.peldero.facility.util.isTomorrow

import timber.log.Timber

/**
 * All display state lives in constructor properties, so the generated equals, hashCode and copy
 * cover every flag and colour; two items are equal only when every computed field matches. Only
 * spaceId and spaceDocumentReferenceId are fixed; most of the rest is written by updateItem.
 */
data class SpaceDataItem(
    val spaceId: Long,
    val spaceDocumentReferenceId: String,
    var spaceIdText: String? = null,
    var syncFlagText: String? = null,
    var facilityId: Long = 0L,
    var spaceTitle: String? = null,
    var spaceStatus: String? = null,
    var spaceCalculatedStatus: Int = 0,
    var spaceCardBackgroundResId: Int = 0,
    var spaceStripeBackgroundResId: Int? = null,
    var spaceStripeBackgroundTint: ColorStateList? = null,
    var iconSize: Int? = null,
    var iconTint: ColorStateList? = null,
    var textColor: ColorStateList = ColorStateList.valueOf(android.graphics.Color.WHITE),
    var textPadding: Int = 0,
    var arrivalIconVisible: Boolean = false,
    var checkOutIconVisible: Boolean = false,
    var changeBedLinenIconVisible: Boolean = false,
    var checkRoomEmptyIconVisible: Boolean = false,
    var ecoIconVisible: Boolean = false,
    var vipIntegrationIconVisible: Boolean = false,
    var vipCommonIconVisible: Boolean = false,
    var birthdayIconVisible: Boolean = false,
    var tracesIconVisible: Boolean = false,
    var guestInRoomFullIconVisible: Boolean = false,
    var turnDownStateIconVisible: Boolean = false,
    var turnDownStateIconResId: Int? = null,
    var guestIconVisible: Boolean = false,
    var guestIconResId: Int? = null,
    var guestIconTint: ColorStateList? = null,
    var cornerIconVisible: Boolean = false,
    var cornerIconSize: Int? = null,
    var cornerIconResId: Int? = null,
    var noCleaningIconVisible: Boolean = false,
    var moreIconVisible: Boolean = false,
    var minibarIconVisible: Boolean = false,
    var minibarIconResId: Int? = null,
    var laundryIconVisible: Boolean = false,
    var laundryIconResId: Int? = null,
    var cosmeticsIconVisible: Boolean = false,
    var cosmeticsIconResId: Int? = null,
    var taskIconVisible: Boolean = false,
    var taskIconResId: Int? = null,
    var repairIconVisible: Boolean = false,
    var repairIconResId: Int? = null,
    var flawCleaningIconVisible: Boolean = false,
    var flawCleaningIconResId: Int? = null,
    var matchingFilters: List<String> = emptyList(),
    override var sortOrderStatus: Long? = null,
    override var sortOrderArrival: Timestamp? = null,
    override var sortOrderDeparture: Timestamp? = null,
    override var sortOrder: Long = 0L,
    override val viewType: Int = 2
) : AbstractSpaceDataItem() {
    // copy() is the shallow data-class copy: ColorStateList and list references are shared with
    // the original, but later assignments to the copy's var fields leave the original untouched.
    override fun copyData(): SpaceDataItem {
        return copy()
    }

    // Falls back to the space id as the default ordering key.
    override val sortOrderDefault: Long
        get() = spaceId

    // Only the localized title is searchable; the list is empty when the title is null.
    override fun getSearchValues(): List<String> {
        return listOfNotNull(spaceTitle)
    }

    // Recomputes the card state from the given space and returns this same instance. The default
    // viewType follows cleanupType, but a caller can pass any view type, and the two are checked
    // separately below: viewType gates sizes, padding and the add-on and assignment icons, while
    // cleanupType picks colours, the turn-down lookup and the corner drawable.
    fun updateItem(
        context: Context,
        sharedPreferences: SharedPreferences,
        cleanupType: SpacesType,
        space: Space,
        languageId: String,
        viewType: SpaceViewType = if (cleanupType == SpacesType.TurnDown) SpaceViewType.TURN_DOWN else SpaceViewType.WORKDAY
    ): SpaceDataItem {
        // Both debug labels are null unless the matching developer option is on, so the card can
        // hide them by nullness.
        spaceIdText = if (sharedPreferences.getDeveloperOptionSeeIds()) "ID = ${space.id}" else null
        syncFlagText = if (sharedPreferences.getDeveloperOptionSeeSyncState()) "sync = ${space.sync_flag}" else null
        facilityId = space.facilityId
        spaceTitle = space.getTitle(languageId)
        // Holds a resolved colour int from ContextCompat.getColor, not a resource id.
        spaceCardBackgroundResId = ContextCompat.getColor(context, space.getCardBackground(cleanupType))
        spaceStripeBackgroundResId = space.getStripeBackground(cleanupType)
        // The tint is null when the space has no stripe tint for this cleanup type.
        spaceStripeBackgroundTint = space.getStripeBackgroundTintRes(cleanupType)?.let { ColorStateList.valueOf(ContextCompat.getColor(context, it)) }
        iconTint = space.getIconTint(context, cleanupType)
        // A null size in the turn-down view leaves icon sizing to the layout; other views use 10dp
        // converted to pixels.
        iconSize = when (viewType) {
            SpaceViewType.TURN_DOWN -> null
            else -> context.dip(10)
        }
        textColor = space.getTextColor(context, cleanupType)
        textPadding = context.dip(when (viewType) {
            SpaceViewType.TURN_DOWN -> 4
            else -> 2
        })

        spaceStatus = space.status
        spaceCalculatedStatus = space.calculatedStatus


        //---------- Minibar Calculation ------------
        val minibarEnabled = viewType != SpaceViewType.TURN_DOWN && UserSettings.canSeeMinibarModule()
        val minibarConsumption = if (minibarEnabled) space.getConsumption(AddonType.MINIBAR) else null
        // Counts visible add-on and assignment icons; it starts with the minibar and is raised
        // later by the laundry, cosmetics, task, repair and flaw-cleaning icons to decide on the
        // overflow icon.
        var minibarCounter = 0
        minibarIconVisible = when {
            // A declined refill wins over consumption data, but only when the minibar module is
            // shown in this view.
            minibarEnabled && space.attributes.contains(Attributes.DECLINED_MINIBAR_REFILL) -> {
                minibarCounter++
                minibarIconResId = R.drawable.ic_no_refill
                true
            }
            // Null consumption means the module is hidden in this view or the space reports none,
            // so no icon is shown.
            minibarConsumption == null -> {
                false
            }
            else -> {
                // Zero consumption shows the empty icon and any other value the full one; laundry
                // and cosmetics use the same rule.
                minibarCounter++
                minibarIconResId = if (minibarConsumption == 0) R.drawable.ic_minibar_empty else R.drawable.ic_minibar_full
                true
            }
        }

        //---------- Laundry Calculation ------------
        val laundryEnabled = viewType != SpaceViewType.TURN_DOWN && UserSettings.canSeeLaundryModule()
        // Laundry and cosmetics follow the same gating as the minibar: hidden in the turn-down
        // view or when the user setting denies the module.
        val laundryConsumption = if (laundryEnabled) space.getConsumption(AddonType.LAUNDRY) else null
        laundryIconVisible = when {
            laundryConsumption == null -> {
                false
            }
            else -> {
                laundryIconResId = if (laundryConsumption == 0) R.drawable.ic_laundry_empty else R.drawable.ic_laundry_full
                true
            }
        }

        //---------- Cosmetics Calculation ------------
        val cosmeticsEnabled = viewType != SpaceViewType.TURN_DOWN && UserSettings.canSeeCosmeticsModule()
        val cosmeticsConsumption = if (cosmeticsEnabled) space.getConsumption(AddonType.COSMETICS) else null
        cosmeticsIconVisible = when {
            cosmeticsConsumption == null -> {
                false
            }
            else -> {
                cosmeticsIconResId = if (cosmeticsConsumption == 0) R.drawable.ic_cosmetics_empty else R.drawable.ic_cosmetics_full
                true
            }
        }

        //---------- Tasks Calculation ------------
        val tasks = if (viewType != SpaceViewType.TURN_DOWN) space.assignments.filter {
            (it.assignmentType == AssignmentType.Task || it.assignmentType == AssignmentType.RoomOrder || it.assignmentType == AssignmentType.Issue) && it.isForFilterActive && !it.isUrgent
        } else null
        // Task-like assignments (tasks, room orders and issues) count only when active for the
        // filter and not urgent; a null or empty list hides the icon.
        taskIconVisible = when {
            tasks.isNullOrEmpty() -> false
            else -> {
                // Full icon while at least one matching assignment is still open, empty icon once
                // every one is completed.
                taskIconResId = if (tasks.any { !it.isCompleted }) R.drawable.ic_tasks_full else R.drawable.ic_tasks_empty
                true
            }
        }

        //---------- Repairs Calculation ------------
        val repairs = if (viewType != SpaceViewType.TURN_DOWN) space.assignments.filter {
            // Repairs use the same rules as tasks, limited to repair assignments.
            it.assignmentType == AssignmentType.Repair && it.isForFilterActive && !it.isUrgent
        } else null
        repairIconVisible = when {
            repairs.isNullOrEmpty() -> false
            else -> {
                repairIconResId = if (repairs.any { !it.isCompleted }) R.drawable.ic_repairs_full else R.drawable.ic_repairs_empty
                true
            }
        }

        //---------- Flaw Cleaning Calculation ------------
        val flawCleaning = if (viewType != SpaceViewType.TURN_DOWN && UserSettings.canSeeQuickInspectionModule()) space.assignments.filter {
            // Flaw-cleaning icons also need the quick-inspection module to be visible to the user.
            it.assignmentType == AssignmentType.FlawCleaning && it.isForFilterActive && !it.isUrgent
        } else null
        flawCleaningIconVisible = when {
            flawCleaning.isNullOrEmpty() -> false
            else -> {
                flawCleaningIconResId = if (flawCleaning.any { !it.isCompleted }) R.drawable.ic_clean_issue_full else R.drawable.ic_clean_issue_empty
                true
            }
        }

        //---------- More Calculation ------------
        if (laundryIconVisible) minibarCounter++
        if (cosmeticsIconVisible) minibarCounter++
        if (taskIconVisible) minibarCounter++
        if (repairIconVisible) minibarCounter++
        if (flawCleaningIconVisible) minibarCounter++
        if (minibarCounter > 4) {
            // With five or six icons counted, laundry and cosmetics give way to the overflow icon.
            // Example: minibar, laundry, cosmetics, tasks and repairs visible gives a count of 5,
            // so the card keeps minibar, tasks and repairs and shows the more icon; with a count
            // of 4 nothing is hidden.
            laundryIconVisible = false
            cosmeticsIconVisible = false
            moreIconVisible = true
        } else {
            moreIconVisible = false
        }

        //---------- Attributes Calculation ------------
        arrivalIconVisible = space.attributes.contains(Attributes.ARRIVAL)
        // Each of these flags maps one attribute; ECO additionally requires its user setting.
        checkOutIconVisible = space.attributes.contains(Attributes.ABSENCE)
        changeBedLinenIconVisible = space.attributes.contains(Attributes.WASH_NEEDED)
        checkRoomEmptyIconVisible = space.attributes.contains(Attributes.FOR_CHECK)
        noCleaningIconVisible = space.attributes.contains(Attributes.GUEST_DECLINED_CLEANING)
        ecoIconVisible = UserSettings.canSeeSpaceAttributeECO() && space.attributes.contains(Attributes.ECO)

        //---------- Vip Integration Calculation ------------
        vipIntegrationIconVisible = (
                space.stayOverReservations.any { it.attrVipIntegrationList.isNotEmpty() } ||
                        space.dueInReservations.any { it.attrVipIntegrationList.isNotEmpty() } ||
                        space.dueOutReservations.any { it.attrVipIntegrationList.isNotEmpty() }
                )

        //---------- Vip Common Calculation ------------
        vipCommonIconVisible = (
                space.stayOverReservations.any { it.attrVipCommonList.isNotEmpty() } ||
                        space.dueInReservations.any { it.attrVipCommonList.isNotEmpty() } ||
                        space.dueOutReservations.any { it.attrVipCommonList.isNotEmpty() }
                )

        //---------- Birthday Calculation ------------
        birthdayIconVisible = (
                space.stayOverReservations.any { it.calculateGuestsBirthday().any { guest -> guest.isToday } } ||
                        space.dueInReservations.any { it.calculateGuestsBirthday().any { guest -> guest.isToday } } ||
                        space.dueOutReservations.any { it.calculateGuestsBirthday().any { guest -> guest.isToday } }
                )

        //---------- Guest In Room Calculation ------------
        guestInRoomFullIconVisible = space.attributes.contains(Attributes.OCCUPIED_BY_GUEST)

        //---------- Traces Calculation ------------
        tracesIconVisible = (
                space.dueInReservations.any { it.traces.isNotEmpty() } ||
                        space.stayOverReservations.any { it.traces.isNotEmpty() } ||
                        space.dueOutReservations.any { it.traces.isNotEmpty() }
                )

        //---------- Turndown Calculation ------------
        val turnDownState =
            if (cleanupType != SpacesType.TurnDown && UserSettings.isTurnDownEnabled() && UserSettings.isTurnDownEnabledForGroup())
                // The turn-down state is looked up only outside the turn-down list and only when
                // turn-down is enabled both globally and for the group; otherwise it stays null
                // and the icon is hidden.
                space.getCleanup(SpacesType.TurnDown)?.getCleanupState()
            else null
        turnDownStateIconVisible = when {
            // Do-not-disturb for turn-down forces the to-do icon whatever the stored state,
            // including done or approved.
            turnDownState != null && space.attributes.contains(Attributes.TURN_DOWN_DO_NOT_DISTURB) -> {
                turnDownStateIconResId = R.drawable.ic_turndown_todo
                true
            }
            turnDownState != null -> {
                when (turnDownState) {
                    CleanupState.UNCOMPLETED,
                    CleanupState.IN_PROGRESS,
                    CleanupState.PAUSED -> {
                        turnDownStateIconResId = R.drawable.ic_turndown_todo
                        true
                    }

                    CleanupState.DONE,
                    CleanupState.APPROVED -> {
                        turnDownStateIconResId = R.drawable.ic_turndown_done
                        true
                    }

                    // A deleted turn-down cleanup hides the icon; this when over CleanupState has
                    // no else branch, so every state needs its own case here.
                    CleanupState.DELETED -> false
                }
            }
            else -> {
                false
            }
        }

        //---------- Departure / Stay Over Calculation ------------
        cornerIconVisible = (space.status == Status.DEPARTURE.value) || (space.status == Status.STAY_OVER.value && space.attributes.any { it == Attributes.WAS_EMPTY_TODAY || it == Attributes.WAS_DEPARTURE_TODAY })
        // The corner icon shows for departures, and for stay-overs whose space was empty or had a
        // departure earlier today.
        if (cornerIconVisible) {
            cornerIconSize = when (viewType) {
                SpaceViewType.TURN_DOWN -> null
                else -> context.dip(28)
            }
            // An invalid UI state, or the turn-down list without do-not-disturb, picks the
            // turn-down departure drawable; every other case uses the plain departure drawable.
            cornerIconResId =
                if (space.uiState == Space.UIState.INVALID) R.drawable.ic_departure_turndown
                else if (cleanupType == SpacesType.TurnDown && !space.attributes.contains(Attributes.DO_NOT_DISTURB)) R.drawable.ic_departure_turndown
                else R.drawable.ic_departure
        }

        //---------- Guest Icon Calculation ------------
        guestIconVisible = false
        // The first matching case sets the guest icon: calculated status 8 first, then any
        // stay-over reservation departing tomorrow, then plain stay-over status. The tint depends
        // on whether the corner icon is shown, so the corner flag must be computed before this
        // block.
        if (space.calculatedStatus == 8) {
            guestIconResId = R.drawable.ic_blocked_room
            guestIconTint = space.getIconTint(context, cleanupType, cornerIconVisible)
            guestIconVisible = true
        } else if (space.stayOverReservations.any { it.departure != null && it.departure!!.isTomorrow() }) {
            guestIconResId = R.drawable.ic_departure_tomorrow
            guestIconTint = space.getIconTint(context, cleanupType, cornerIconVisible)
            guestIconVisible = true
        } else if (space.status == Status.STAY_OVER.value) {
            guestIconResId = R.drawable.ic_guest
            guestIconTint = space.getIconTint(context, cleanupType, cornerIconVisible)
            guestIconVisible = true
        }

        //---------- Sorting Calculation ------------
        sortOrder = space.order.toLong()
        sortOrderStatus = when {
            // Buckets are checked top to bottom and the first match wins, so a stay-over space
            // with the arrival attribute and calculated status 5 gets 3, not 4; anything unmatched
            // lands in 8.
            space.calculatedStatus == 3 && space.attributes.contains(Attributes.ARRIVAL) -> 1L
            space.status == Status.EMPTY.value && space.attributes.contains(Attributes.ARRIVAL) -> 2L //Empty - Arrival
            space.status == Status.STAY_OVER.value -> 3L  //Stay Over
            space.calculatedStatus == 5 && space.attributes.contains(Attributes.ARRIVAL) -> 4L
            space.calculatedStatus == 7 -> 5L
            space.calculatedStatus == 6 -> 6L
            space.status == Status.EMPTY.value -> 7L //Empty
            else -> 8L //Other
        }
        // Converts to a Calendar in Settings.timezone when one is set; if applying it throws, the
        // error is logged and the device default zone is kept, so the hour checks below then read
        // device-local time.
        fun Timestamp.toCalendar(): Calendar {
            val calendar = Calendar.getInstance()
            calendar.time = this.toDate()
            try {
                Settings.timezone?.let { calendar.timeZone = TimeZone.getTimeZone(it) }
            } catch (t: Throwable) {
                Timber.e(t)
            }
            return calendar
        }
        // Times at 00:00:00 or 23:59:59 carry no real time of day
        fun Calendar.isZeroHours() = (get(Calendar.HOUR_OF_DAY) == 0 && get(Calendar.MINUTE) == 0 && get(Calendar.SECOND) == 0) || (get(Calendar.HOUR_OF_DAY) == 23 && get(Calendar.MINUTE) == 59 && get(Calendar.SECOND) == 59)
        // Earliest timed arrival among due-in reservations, used only when the space has the
        // arrival attribute and is calculated status 3 or 5 or has empty status; otherwise null.
        // Reservations whose arrival falls exactly on 00:00:00 or 23:59:59 in the chosen zone are
        // dropped, and if none remain the key is null.
        sortOrderArrival =
            space.dueInReservations
                .filter { !it.arrival.toCalendar().isZeroHours() }
                .let { reservations ->
                    (if ((space.calculatedStatus == 3 || space.status == Status.EMPTY.value || space.calculatedStatus == 5) && space.attributes.contains(Attributes.ARRIVAL)) reservations else null)
                        .takeIf { !it.isNullOrEmpty() }
                        ?.let { Collections.min(it, compareBy<Reservation> { reservation -> reservation.arrival }).arrival }
                }

        // Earliest timed departure among the due-in reservations, set only for calculated status 5
        // with the arrival attribute; reservations with no departure or one at 00:00:00 or
        // 23:59:59 are skipped.
        sortOrderDeparture =
            space.dueInReservations
                .filter {
                    // Copied to a local val so the null check smart-casts before toCalendar is
                    // called.
                    val departure = it.departure
                    departure != null && !departure.toCalendar().isZeroHours()
                }
                .let { reservations ->
                    (if (space.calculatedStatus == 5 && space.attributes.contains(Attributes.ARRIVAL)) reservations else null)
                        .takeIf { !it.isNullOrEmpty() }
                        ?.let { Collections.min(it, compareBy<Reservation> { reservation -> reservation.departure }).departure }
                }

        //---------- Filters Matching ------------
        matchingFilters = SpaceFilterUtil.getMatchingFilters(space)

        // Returning this lets newItem chain construction and the update in one expression.
        return this
    }

    companion object {
        /**
         * Creates an item holding only the two identity keys and fills the rest through
         * updateItem, so a new item and a refreshed one go through the same path.
         */
        fun newItem(
            context: Context,
            sharedPreferences: SharedPreferences,
            cleanupType: SpacesType,
            space: Space,
            languageId: String,
            viewType: SpaceViewType = if (cleanupType == SpacesType.TurnDown) SpaceViewType.TURN_DOWN else SpaceViewType.WORKDAY
        ) = SpaceDataItem(space.id, space.documentReference.id)
            .updateItem(context, sharedPreferences, cleanupType, space, languageId, viewType)
    }
}
