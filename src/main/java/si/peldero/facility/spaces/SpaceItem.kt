/*
 * SpaceItem wraps a Space as an expandable FastAdapter row and draws it with one of two layouts
 * picked by cleanupType: Workday gets a compact holder, and every other type gets the turn-down
 * holder. The type, layoutRes and getViewHolder switches all branch on the same cleanupType, so
 * the inflated layout and the holder that looks up views in it always agree. The turn-down holder
 * repeats one block three times, for stay-over, due-out and due-in reservations. Each block sums
 * guest counts, lists distinct countries, and shows VIP, birthday and common-attribute labels. It
 * then shows the assigned maid, found in users, and a progress icon taken from the turn-down
 * cleanup state; tapping that icon calls turnDownListener, while workday rows report clicks to
 * onSpaceItemClicked.
 */
package si.peldero.facility.spaces

import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IExpandable
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.expandable.items.ModelAbstractExpandableItem

import si.peldero.common.models.Attributes
import si.peldero.common.models.Cleanup
import si.peldero.common.models.CleanupState
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.common.preferences.getDeveloperOptionSeeIds
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.ui.SpaceView
import si.peldero.facility.util.SpaceViewType
import si.peldero.facility.util.calculateGuestsBirthday
import si.peldero.facility.util.dip
import si.peldero.facility.util.getFullName
import si.peldero.facility.util.getSpaceStatusTranslation
import si.peldero.facility.util.mutateAndTint
import si.peldero.facility.util.outlineOval
import si.peldero.facility.util.setSpace
import si.peldero.facility.util.showIf

/**
 * Holds one Space plus what its holders need while binding: cleanupType picks the layout,
 * languageId goes to setSpace, users is searched for the maid name, turnDownListener handles
 * progress-icon taps, and onSpaceItemClicked may be null, in which case the workday holder
 * installs no click listener of its own.
 */
class SpaceItem(
    space: Space,
    private val cleanupType: SpacesType,
    private val languageId: String,
    private val turnDownListener: TurnDownListener,
    val users: List<FlexUser>,
    val onSpaceItemClicked: OnSpaceItemClicked?
) : ModelAbstractExpandableItem<Space, FastAdapter.ViewHolder<SpaceItem>>(
    space
) {

    /**
     * The same model that is passed to the superclass is kept here behind a private setter, so
     * holders can read it through item.space but cannot replace it.
     */
    var space: Space = space
        private set

    /**
     * FastAdapter uses this value to decide which recycled view holders may be reused for an item,
     * so it branches on cleanupType exactly like layoutRes and getViewHolder.
     */
    override val type: Int
        get() = when(cleanupType) {
            SpacesType.Workday -> R.id.spaces_item_layout
            else -> 2131363351
        }

    /**
     * Any cleanupType other than Workday, TurnDown included, falls to the turn-down layout.
     */
    override val layoutRes: Int
        get() = when(cleanupType) {
            SpacesType.Workday -> R.layout.space_workday_item
            else -> R.layout.space_turndown_item
        }

    /**
     * Each holder finds its child views by id when it is constructed, so the holder returned here
     * has to match the layout chosen by layoutRes for the same cleanupType.
     */
    override fun getViewHolder(v: View): FastAdapter.ViewHolder<SpaceItem> {
        return when(cleanupType) {
            SpacesType.Workday -> WorkdayViewHolder(v)
            else -> TurnDownViewHolder(v)
        }
    }

    /**
     * Sets the FastAdapter identifier and returns the same instance so the call can be chained
     * onto construction.
     */
    fun withIdentifier(identifier: Long): SpaceItem {
        this.identifier = identifier
        return this
    }

    /**
     * Binds a workday row: an optional click handler, an optional id label, and the SpaceView
     * filled with the space and language.
     */
    class WorkdayViewHolder(view: View) : FastAdapter.ViewHolder<SpaceItem>(view) {

        private val spaceLayout: SpaceView = view.findViewById(R.id.spaces_item_layout)
        private val roomIdText: TextView = view.findViewById(R.id.room_id)

        override fun bindView(item: SpaceItem, payloads: List<Any>) {

            // The listener captures item, so a click reports the id of the space bound at that
            // moment, passing true as the second argument.
            item.onSpaceItemClicked?.let { listener ->
                itemView.setOnClickListener {
                    listener.itemClicked(item.space.id, true)
                }
            }

            val context = itemView.context

            // The developer option is read from the default shared preferences on every bind; only
            // when it returns true is the id label made visible and filled with space.id.
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext).apply {
                if (getDeveloperOptionSeeIds()) {
                    roomIdText.visibility = View.VISIBLE
                    roomIdText.text = item.space.id.toString()
                }
            }

            // Space rendering is delegated to the setSpace extension, here without a SpaceViewType
            // argument.
            spaceLayout.setSpace(item.space, item.languageId)
        }

        /**
         * Nothing is released on unbind; listeners and texts stay until the next bindView
         * overwrites them.
         */
        override fun unbindView(item: SpaceItem) {}
    }

    /**
     * Binds a turn-down row: a status line, three reservation blocks, the maid name and the
     * progress icon, in that order on each bind.
     */
    class TurnDownViewHolder(view: View) : FastAdapter.ViewHolder<SpaceItem>(view) {

        private val spaceLayout: SpaceView = view.findViewById(R.id.spaces_item_layout)
        private val spaceStatus: TextView = view.findViewById(R.id.space_status)

        private val progressHolder: FrameLayout = view.findViewById(R.id.progress_status_holder)
        private val progressStatus: TextView = view.findViewById(R.id.progress_status_text)
        private val progressIcon: ImageView = view.findViewById(R.id.progress_status_image)


        private val stayOverAttrsHolder: View = view.findViewById(R.id.stay_over_attr_holder)
        private val stayOverAttrsPrefix: TextView = view.findViewById(R.id.stay_over_attrs_prefix)
        private val stayOverVipIntegrationText: TextView =
            view.findViewById(R.id.stay_over_vip_integration_text)
        private val stayOverBirthDayText: TextView = view.findViewById(R.id.stay_over_birthday_text)
        private val stayOverVipCommonText: TextView = view.findViewById(R.id.stay_over_vip_common_text)

        private val departureAttrsHolder: View = view.findViewById(R.id.departure_attr_holder)
        private val departureAttrsPrefix: TextView = view.findViewById(R.id.departure_attrs_prefix)
        private val departureVipIntegrationText: TextView =
            view.findViewById(R.id.departure_vip_integration_text)
        private val departureBirthDayText: TextView = view.findViewById(R.id.departure_birthday_text)
        private val departureVipCommonText: TextView = view.findViewById(R.id.departure_vip_common_text)

        private val arrivalAttrsHolder: View = view.findViewById(R.id.arrival_attr_holder)
        private val arrivalAttrsPrefix: TextView = view.findViewById(R.id.arrival_attrs_prefix)
        private val arrivalVipIntegrationText: TextView =
            view.findViewById(R.id.arrival_vip_integration_text)
        private val arrivalBirthDayText: TextView = view.findViewById(R.id.arrival_birthday_text)
        private val arrivalVipCommonText: TextView = view.findViewById(R.id.arrival_vip_common_text)

        private val roomIdText: TextView = view.findViewById(R.id.room_id)

        private val maid: TextView = view.findViewById(R.id.maid)

        override fun bindView(item: SpaceItem, payloads: List<Any>) {
            val context = itemView.context

            val spaceTurnDown = item.space
            // Produces text like "Room: <status>", where the status translation comes from the
            // space itself.
            spaceStatus.text = "${TranslationUtil.getString(context, R.string.room)}: ${spaceTurnDown.getSpaceStatusTranslation(context)}"

            spaceLayout.setSpace(item.space, item.languageId, SpaceViewType.TURN_DOWN)
            // The foreground is cleared after setSpace runs, so this row shows no foreground
            // drawable whatever setSpace applied.
            spaceLayout.foreground = null

            // stay over reservations - START

            val stayOverGuestCount = spaceTurnDown.stayOverReservations.fold(0, { acc, reservation ->
                acc + reservation.guest_count
            })

            // The guests of all stay-over reservations are flattened into one list; the count
            // shown is summed from guest_count above, not from the size of this list.
            val stayOverGuests = spaceTurnDown.stayOverReservations.flatMap {
                it.guests
            }.toList()

            // distinctBy keeps the first guest per country value, null included, and mapNotNull
            // then drops the null, e.g. countries SI, null, SI, AT give [SI, AT].
            val stayOverCountries = stayOverGuests.distinctBy { it.country }.mapNotNull { it.country }

            // With 3 guests and countries [SI, AT] this reads "Guests: 3 [SI, AT]"; with no known
            // countries the bracket part is omitted entirely and it reads "Guests: 3".
            stayOverAttrsPrefix.text =
                "${TranslationUtil.getString(context, R.string.guests)}: $stayOverGuestCount${stayOverCountries.takeIf { it.isNotEmpty() }?.joinToString(
                    separator = ", ",
                    prefix = " [",
                    postfix = "]"
                ) ?: ""}"

            // takeIf turns an empty list into null, so the check below is false for both null and
            // empty, and the text is assigned only when there is something to show.
            val stayOverVipIntegrations =
                spaceTurnDown.stayOverReservations.flatMap { it.attrVipIntegrationList }
                    .takeIf { it.isNotEmpty() }
            val guestVipIntegrationVisible = if (stayOverVipIntegrations?.isNotEmpty() == true) {
                stayOverVipIntegrationText.text = stayOverVipIntegrations.joinToString(", ")
                true
            } else {
                false
            }

            // calculateGuestsBirthday is applied to each stay-over reservation, and the results
            // are merged into one list.
            val stayOverBirthDayGuests = spaceTurnDown.stayOverReservations.flatMap {
                it.calculateGuestsBirthday()
            }

            // Only entries flagged isToday are kept; their ages are joined, so guests turning 30
            // and 7 today give "30, 7".
            val stayOverBirthDaysToday = stayOverBirthDayGuests.filter { it.isToday }.takeIf {
                it.isNotEmpty()
            }
            val guestBirthDayVisible = if (stayOverBirthDaysToday?.isNotEmpty() == true) {
                stayOverBirthDayText.text = stayOverBirthDaysToday.joinToString(", ") { it.age.toString() }
                true
            } else {
                false
            }

            // Common VIP attributes follow the same empty-to-null pattern as the integration list
            // above.
            val stayOverVipCommons = spaceTurnDown.stayOverReservations.flatMap {
                it.attrVipCommonList
            }.takeIf {
                it.isNotEmpty()
            }
            val guestVipCommonVisible = if (stayOverVipCommons?.isNotEmpty() == true) {
                stayOverVipCommonText.text = stayOverVipCommons.joinToString(", ")
                true
            } else {
                false
            }

            // The attribute row is shown when at least one of the three labels has content; the
            // visibility check below reads the state showIf just set.
            stayOverAttrsHolder.showIf {
                guestVipIntegrationVisible || guestBirthDayVisible || guestVipCommonVisible
            }

            if (stayOverAttrsHolder.visibility == View.VISIBLE) {
                // The icon size is 13 dp converted to pixels by dip; setCompoundDrawables draws
                // with the drawable's own bounds, which is why setBounds is called before each
                // icon is attached.
                val drawableSize = context.dip(13)

                stayOverVipIntegrationText.showIf {
                    if (guestVipIntegrationVisible) {
                        // The icon is tinted with the primary color, and the lambda receives the
                        // tinted drawable to size and place it at the start of the text.
                        ContextCompat.getDrawable(context, R.drawable.ic_vip_attribute)?.mutateAndTint(
                            ContextCompat.getColor(context, R.color.primary)
                        ) {
                            it.setBounds(Rect(0, 0, drawableSize, drawableSize))
                            stayOverVipIntegrationText.setCompoundDrawables(it, null, null, null)
                        }
                    }

                    // The lambda's last expression is the value showIf uses, so the label's
                    // visibility follows the flag computed above.
                    guestVipIntegrationVisible
                }

                stayOverBirthDayText.showIf {
                    if (guestBirthDayVisible) {
                        ContextCompat.getDrawable(context, R.drawable.ic_b_day)?.mutateAndTint(
                            ContextCompat.getColor(context, R.color.primary)
                        ) {
                            it.setBounds(Rect(0, 0, drawableSize, drawableSize))
                            stayOverBirthDayText.setCompoundDrawables(it, null, null, null)
                        }
                    }
                    guestBirthDayVisible
                }

                stayOverVipCommonText.showIf {
                    if (guestVipCommonVisible) {
                        ContextCompat.getDrawable(context, R.drawable.ic_common_attribute)?.mutateAndTint(
                            ContextCompat.getColor(context, R.color.primary)
                        ) {
                            it.setBounds(Rect(0, 0, drawableSize, drawableSize))
                            stayOverVipCommonText.setCompoundDrawables(it, null, null, null)
                        }
                    }
                    guestVipCommonVisible
                }
            }
            // stay over reservations - END

            // departure reservations - START

            val departureGuestCount = spaceTurnDown.dueOutReservations.fold(0, { acc, reservation ->
                acc + reservation.guest_count
            })

            // The departure block repeats the stay-over logic on dueOutReservations and writes
            // only to the departure views.
            val departureGuests = spaceTurnDown.dueOutReservations.flatMap {
                it.guests
            }.toList()

            // Same country handling as the stay-over block: nulls are dropped after
            // de-duplication.
            val departureCountries = departureGuests.distinctBy { it.country }.mapNotNull { it.country }

            // Yields "Guests: N" with an optional " [A, B]" country suffix, just like the
            // stay-over prefix.
            departureAttrsPrefix.text =
                "${TranslationUtil.getString(context, R.string.guests)}: $departureGuestCount${departureCountries.takeIf { it.isNotEmpty() }?.joinToString(
                    separator = ", ",
                    prefix = " [",
                    postfix = "]"
                ) ?: ""}"

            val departureVipIntegrations =
                spaceTurnDown.dueOutReservations.flatMap { it.attrVipIntegrationList }
                    .takeIf { it.isNotEmpty() }
            val departureVipIntegrationVisible =
                if (departureVipIntegrations?.isNotEmpty() == true) {
                    departureVipIntegrationText.text = departureVipIntegrations.joinToString(", ")
                    true
                } else {
                    false
                }

            // Departure birthdays are computed per due-out reservation and filtered to today
            // below.
            val departureBirthDayGuests = spaceTurnDown.dueOutReservations.flatMap {
                it.calculateGuestsBirthday()
            }

            val departureBirthDaysToday = departureBirthDayGuests.filter { it.isToday }.takeIf {
                it.isNotEmpty()
            }
            val departureBirthDayVisible = if (departureBirthDaysToday?.isNotEmpty() == true) {
                departureBirthDayText.text =
                    departureBirthDaysToday.joinToString(", ") { it.age.toString() }
                true
            } else {
                false
            }

            val departureVipCommons = spaceTurnDown.dueOutReservations.flatMap {
                it.attrVipCommonList
            }.takeIf {
                it.isNotEmpty()
            }
            val departureVipCommonVisible =
                if (departureVipCommons?.isNotEmpty() == true) {
                    departureVipCommonText.text = departureVipCommons.joinToString(", ")
                    true
                } else {
                    false
                }

            // The departure attribute row is shown if any of its three labels has content.
            departureAttrsHolder.showIf {
                departureVipIntegrationVisible || departureBirthDayVisible || departureVipCommonVisible
            }

            if (departureAttrsHolder.visibility == View.VISIBLE) {
                // Icons are sized to 13 dp, as in the stay-over block.
                val drawableSize = context.dip(13)

                departureVipIntegrationText.showIf {
                    if (departureVipIntegrationVisible) {
                        ContextCompat.getDrawable(context, R.drawable.ic_vip_attribute)?.mutateAndTint(
                            ContextCompat.getColor(context, R.color.primary)
                        ) {
                            it.setBounds(Rect(0, 0, drawableSize, drawableSize))
                            departureVipIntegrationText.setCompoundDrawables(it, null, null, null)
                        }
                    }

                    departureVipIntegrationVisible
                }

                departureBirthDayText.showIf {
                    if (departureBirthDayVisible) {
                        ContextCompat.getDrawable(context, R.drawable.ic_b_day)?.mutateAndTint(
                            ContextCompat.getColor(context, R.color.primary)
                        ) {
                            it.setBounds(Rect(0, 0, drawableSize, drawableSize))
                            departureBirthDayText.setCompoundDrawables(it, null, null, null)
                        }
                    }
                    departureBirthDayVisible
                }

                departureVipCommonText.showIf {
                    if (departureVipCommonVisible) {
                        ContextCompat.getDrawable(context, R.drawable.ic_common_attribute)?.mutateAndTint(
                            ContextCompat.getColor(context, R.color.primary)
                        ) {
                            it.setBounds(Rect(0, 0, drawableSize, drawableSize))
                            departureVipCommonText.setCompoundDrawables(it, null, null, null)
                        }
                    }
                    departureVipCommonVisible
                }
            }
            // departure reservations - END

            // arrival reservations - START

            val arrivalGuestCount = spaceTurnDown.dueInReservations.fold(0, { acc, reservation ->
                acc + reservation.guest_count
            })

            // The arrival block repeats the same steps on dueInReservations and writes only to the
            // arrival views.
            val arrivalGuests = spaceTurnDown.dueInReservations.flatMap {
                it.guests
            }.toList()

            val arrivalCountries = arrivalGuests.distinctBy { it.country }.mapNotNull { it.country }

            // The same "Guests: N [countries]" format, built from arrival data.
            arrivalAttrsPrefix.text =
                "${TranslationUtil.getString(context, R.string.guests)}: $arrivalGuestCount${arrivalCountries.takeIf { it.isNotEmpty() }?.joinToString(
                    separator = ", ",
                    prefix = " [",
                    postfix = "]"
                ) ?: ""}"

            val arrivalVipIntegrations =
                spaceTurnDown.dueInReservations.flatMap { it.attrVipIntegrationList }
                    .takeIf { it.isNotEmpty() }
            val arrivalVipIntegrationVisible = if (arrivalVipIntegrations?.isNotEmpty() == true) {
                arrivalVipIntegrationText.text = arrivalVipIntegrations.joinToString(", ")
                true
            } else {
                false
            }

            // Arrival birthdays are computed per due-in reservation, and only today's entries are
            // shown.
            val arrivalBirthDayGuests = spaceTurnDown.dueInReservations.flatMap {
                it.calculateGuestsBirthday()
            }

            val arrivalBirthDaysToday = arrivalBirthDayGuests.filter { it.isToday }.takeIf {
                it.isNotEmpty()
            }
            val arrivalBirthDayVisible = if (arrivalBirthDaysToday?.isNotEmpty() == true) {
                arrivalBirthDayText.text = arrivalBirthDaysToday.joinToString(", ") { it.age.toString() }
                true
            } else {
                false
            }

            val arrivalVipCommons = spaceTurnDown.dueInReservations.flatMap {
                it.attrVipCommonList
            }.takeIf {
                it.isNotEmpty()
            }
            val arrivalVipCommonVisible = if (arrivalVipCommons?.isNotEmpty() == true) {
                arrivalVipCommonText.text = arrivalVipCommons.joinToString(", ")
                true
            } else {
                false
            }

            // The arrival attribute row is shown if any of its three labels has content.
            arrivalAttrsHolder.showIf {
                arrivalVipIntegrationVisible || arrivalBirthDayVisible || arrivalVipCommonVisible
            }

            if (arrivalAttrsHolder.visibility == View.VISIBLE) {
                // Icons are sized to 13 dp, as in the other two blocks.
                val drawableSize = context.dip(13)

                arrivalVipIntegrationText.showIf {
                    if (arrivalVipIntegrationVisible) {
                        ContextCompat.getDrawable(context, R.drawable.ic_vip_attribute)?.mutateAndTint(
                            ContextCompat.getColor(context, R.color.primary)
                        ) {
                            it.setBounds(Rect(0, 0, drawableSize, drawableSize))
                            arrivalVipIntegrationText.setCompoundDrawables(it, null, null, null)
                        }
                    }

                    arrivalVipIntegrationVisible
                }

                arrivalBirthDayText.showIf {
                    if (arrivalBirthDayVisible) {
                        ContextCompat.getDrawable(context, R.drawable.ic_b_day)?.mutateAndTint(
                            ContextCompat.getColor(context, R.color.primary)
                        ) {
                            it.setBounds(Rect(0, 0, drawableSize, drawableSize))
                            arrivalBirthDayText.setCompoundDrawables(it, null, null, null)
                        }
                    }
                    arrivalBirthDayVisible
                }

                arrivalVipCommonText.showIf {
                    if (arrivalVipCommonVisible) {
                        ContextCompat.getDrawable(context, R.drawable.ic_common_attribute)?.mutateAndTint(
                            ContextCompat.getColor(context, R.color.primary)
                        ) {
                            it.setBounds(Rect(0, 0, drawableSize, drawableSize))
                            arrivalVipCommonText.setCompoundDrawables(it, null, null, null)
                        }
                    }
                    arrivalVipCommonVisible
                }
            }
            // arrival reservations - END

            val cleanup: Cleanup? = spaceTurnDown.getCleanup(SpacesType.TurnDown)
            // The maid is the first user whose id equals the assignedToId of the TurnDown cleanup;
            // if no user matches, the text falls back to "Maid: <unknown>".
            val maidUser = item.users.firstOrNull { it.id == cleanup?.assignedToId }

            if (maidUser != null) {
                maid.text = "${TranslationUtil.getString(context, R.string.maid)}: ${maidUser.getFullName(maid.context)}"
            } else {
                maid.text = "${TranslationUtil.getString(context, R.string.maid)}: ${TranslationUtil.getString(context, R.string.unknown)}"
            }

            // The turn-down progress is taken from the state of the cleanup returned for
            // SpacesType.TurnDown.
            val cleanupState: CleanupState? = cleanup?.getCleanupState()

            // The do-not-disturb attribute takes precedence over any cleanup state; null
            // attributes count as absent because of the == true comparison.
            if (spaceTurnDown.attributes?.contains(Attributes.TURN_DOWN_DO_NOT_DISTURB) == true) {
                // Do not disturb
                progressIcon.setImageResource(R.drawable.ic_dnd)
                // In this branch only the icon image and text are set; the icon's visibility is
                // not changed here.
                progressStatus.text = TranslationUtil.getString(context, R.string.turndown_donotdisturbe)
            } else if (cleanupState == null) {
                // no turn down cleanup state
                progressIcon.setImageResource(R.drawable.ic_question_mark_circle)
                // A missing cleanup, or a cleanup with no state, shows the question-mark icon and
                // the unknown text.
                progressStatus.text = TranslationUtil.getString(context, R.string.unknown)
            } else {
                // DONE gets the dedicated turndown_completed string; every other state, APPROVED
                // included, shows the string from its own titleResId.
                progressStatus.text = TranslationUtil.getString(context, if(cleanupState == CleanupState.DONE)
                    R.string.turndown_completed else cleanupState.titleResId)

                // Each state listed here maps to one icon; DONE and APPROVED share the completed
                // icon even though their texts differ.
                when(cleanupState) {
                    CleanupState.UNCOMPLETED -> {
                        // not started
                        progressIcon.setImageResource(R.drawable.ic_turndown_start)
                    }
                    CleanupState.IN_PROGRESS -> {
                        // in progress
                        progressIcon.setImageResource(R.drawable.ic_hourglass)
                    }
                    CleanupState.PAUSED -> {
                        // on hold
                        progressIcon.setImageResource(R.drawable.ic_on_hold_circle)
                    }
                    CleanupState.DONE, CleanupState.APPROVED -> {
                        // done
                        progressIcon.setImageResource(R.drawable.ic_turndown_completed)
                    }
                    CleanupState.DELETED -> {
                        // deleted
                        progressIcon.setImageResource(R.drawable.ic_slash)
                    }
                }

                // Show the progress icon
                progressIcon.visibility = View.VISIBLE
            }

            // The listener is installed on every bind, whatever the state, and opens the turn-down
            // dialog for the space currently bound.
            progressIcon.setOnClickListener {
                item.turnDownListener.openTurnDownDialog(item.space)
            }

            // outlineOval is applied to the holder around the progress icon on each bind.
            progressHolder.outlineOval()

        }

        /**
         * Nothing is released on unbind; the next bindView overwrites all texts, icons and
         * listeners it sets.
         */
        override fun unbindView(item: SpaceItem) {}
    }


}
