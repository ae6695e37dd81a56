/*
 * Renders the status card at the top of a space's details list as a FastAdapter item. The item
 * holds the space, its stay-over reservations, a language id and a click listener, and the
 * ViewHolder reads them again on every bind to fill the status line, cleanness text, an icon
 * strip, a turn-down button and an optional laundry date. The icons come from setDetailsSpace
 * filling a Drawable-to-text map, which is then copied into a nested FastItemAdapter. Each click
 * handler passes the bound space to the listener, so the host screen decides what happens.
 */
package si.peldero.facility.spaces.details

import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import si.peldero.common.models.Attributes
import si.peldero.common.models.CleanupState
import si.peldero.common.models.Reservation
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.common.preferences.getDeveloperOptionSeeIds
import si.peldero.common.preferences.getDeveloperOptionSeeSyncState
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.ui.TranslationTextView
import si.peldero.facility.util.formatDateShort
import si.peldero.facility.util.getCleannessUIData
import si.peldero.facility.util.getSpaceCleannessTranslation
import si.peldero.facility.util.getSpaceStatusTranslation
import si.peldero.facility.util.outlineRoundRect
import si.peldero.facility.util.setDetailsSpace
import si.peldero.facility.util.showIf
import si.peldero.facility.util.tintBackgroundRes

class SpaceDetailsStatusItem(
    var space: Space,
    val stayOverReservations: List<Reservation>?,
    val languageId: String,
    val spaceDetailsItemsClickListener: SpaceDetailsItemsClickListener
) : AbstractItem<SpaceDetailsStatusItem.ViewHolder>() {
    /**
     * FastAdapter tells view types apart by this value, so it must not match the type of another
     * item kind shown in the same adapter.
     */
    override val type: Int
        get() = 2131363329
    override val layoutRes: Int
        get() = R.layout.space_details_status_item

    /**
     * Returns the item itself so that the identifier can be set while the item is being built.
     */
    fun withIdentifier(identifier: Long): SpaceDetailsStatusItem {
        this.identifier = identifier
        return this
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }


    class ViewHolder(view: View) : FastAdapter.ViewHolder<SpaceDetailsStatusItem>(view) {
        private val spaceName: TextView = view.findViewById(R.id.room_number) as TextView

        private val turnDownView: View = view.findViewById(R.id.turndown_row)
        private val spaceView = view.findViewById(R.id.space_view) as ConstraintLayout
        private val spaceStatus: TextView = view.findViewById(R.id.space_current_status) as TextView
        private val spaceCleannessStatus = view.findViewById(R.id.space_cleanless_status) as TextView
        private val spacelastLaundryDate = view.findViewById(R.id.space_last_laundry_date) as TextView
        private val recyclerView =
            view.findViewById(si.peldero.common.R.id.recycler_view) as RecyclerView
        private val changeStatusHolder = view.findViewById<View>(R.id.right_header_layout)
        private val turnDownAction = view.findViewById<TranslationTextView>(R.id.turn_down_action)
        private val leftHeaderLayout = view.findViewById(R.id.left_header_layout) as ConstraintLayout
        /**
         * The adapter is created on first use in init, so each holder gets one adapter, and
         * bindView only replaces its contents.
         */
        private val fastAdapter by lazy { FastItemAdapter<StatusIconInfoItem>() }

        val roomId: TextView = view.findViewById(R.id.room_id) as TextView
        val syncState: TextView = view.findViewById(R.id.sync_state) as TextView

        /**
         * The list is wired up once per holder, because holders are recycled across many binds.
         */
        init {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.adapter = fastAdapter
        }

        override fun bindView(item: SpaceDetailsStatusItem, payloads: List<Any>) {
            val context = this.itemView.context
            val sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

            // Both developer settings are read on each bind, so a changed setting shows up the
            // next time the card is bound.
            if (getDeveloperOptionSeeIds(sharedPrefs)) {
                roomId.visibility = View.VISIBLE
                roomId.text = "ID = ${item.space.id}"
            } else {
                roomId.visibility = View.GONE
            }


            if (getDeveloperOptionSeeSyncState(sharedPrefs)) {
                syncState.visibility = View.VISIBLE
                syncState.text = "sync = ${item.space.sync_flag}"
            } else {
                syncState.visibility = View.GONE
            }



            // setDetailsSpace fills this map while it draws the space cell. Entries with the same
            // Drawable key replace each other, so each icon appears once.
            val cellIcons: MutableMap<Drawable, String> = mutableMapOf()
            spaceView.setDetailsSpace(item.space, item.languageId, cellIcons)

            // Both the right header and the space name open the status change. Both are disabled
            // below when the space has no cleanness options to choose from.
            changeStatusHolder.setOnClickListener {
                item.spaceDetailsItemsClickListener.changeStatusClicked(item.space)
            }

            spaceName.setOnClickListener {
                item.spaceDetailsItemsClickListener.changeStatusClicked(item.space)
            }

            // Defines if the Space status can be edited
            val clickable = item.space.getCleannessUIData().isNotEmpty()
            changeStatusHolder.isEnabled = clickable
            spaceName.isEnabled = clickable

            // The holder may have shown another space before, so old icons are removed before the
            // new ones are added.
            fastAdapter.clear()
            cellIcons.entries.forEach {
                fastAdapter.add(StatusIconInfoItem(it.key, it.value))
            }

            // An empty map hides the icon strip instead of leaving a blank row.
            recyclerView.showIf {
                fastAdapter.adapterItemCount > 0
            }

            if (item.space.isCleanupVisibleToUser(SpacesType.TurnDown)) {
                val cleanup = item.space.getCleanup(SpacesType.TurnDown)
                val cleanupState = cleanup?.getCleanupState()
                // Only DELETED tints the button; a tint from an earlier bind is cleared.
                turnDownAction.backgroundTintList = null
                // Do-not-disturb takes priority over any cleanup state and gives the striped
                // background with white text.
                if (item.space.attributes?.contains(Attributes.TURN_DOWN_DO_NOT_DISTURB) == true) {
                    turnDownAction.background = ContextCompat.getDrawable(
                        context,
                        R.drawable.bg_space_square_strips_blue_mirror_elevation
                    )
                    turnDownAction.setTextColor(ContextCompat.getColor(context, R.color.white))
                    turnDownAction.text =
                        TranslationUtil.getString(context, R.string.turndown_donotdisturbe)
                } else if (cleanupState != null) {
                    // DONE shows the dedicated completed text. Every other state shows its own
                    // title resource.
                    turnDownAction.text = TranslationUtil.getString(context,
                        if (cleanupState == CleanupState.DONE) {
                            R.string.turndown_completed
                        } else {
                            cleanupState.titleResId
                        })
                    when (cleanupState) {
                        CleanupState.DONE,
                        CleanupState.APPROVED -> {
                            turnDownAction.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.bg_rounded_primary
                                )
                            turnDownAction.setTextColor(ContextCompat.getColor(context, R.color.white))
                        }

                        CleanupState.UNCOMPLETED,
                        CleanupState.IN_PROGRESS,
                        CleanupState.PAUSED -> {
                            turnDownAction.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.bg_rounded_stroke_primary_white
                                )
                            turnDownAction.setTextColor(ContextCompat.getColor(context, R.color.primary))
                        }

                        // A deleted cleanup keeps the outlined shape but is tinted dark gray. This
                        // is the tint that is reset to null at the top of this block on the next
                        // bind.
                        CleanupState.DELETED -> {
                            turnDownAction.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.bg_rounded_stroke_primary_white
                                )
                            turnDownAction.tintBackgroundRes(R.color.gray_dark)
                            turnDownAction.setTextColor(ContextCompat.getColor(context, R.color.white))
                        }

                        else -> {
                            // no-op
                        }
                    }
                } else {
                    // With no cleanup state, the button is cleared to plain primary-colored text
                    // with no background, so nothing from an earlier bind is left behind.
                    turnDownAction.background = null
                    turnDownAction.setTextColor(ContextCompat.getColor(context, R.color.primary))
                    turnDownAction.text = null
                }
                // Clips the button's outline to the card corner radius, so each background above
                // is drawn with rounded corners.
                turnDownAction.outlineRoundRect(context.resources.getDimension(R.dimen.card_corner_radius))

                turnDownView.setOnClickListener {
                    item.spaceDetailsItemsClickListener.turnDownClicked(item.space)
                }
                turnDownView.visibility = View.VISIBLE
            } else {
                // Hiding the row keeps the old click listener, but the row cannot be tapped while
                // it is gone.
                turnDownView.visibility = View.GONE
            }

            leftHeaderLayout.setOnClickListener {
                item.spaceDetailsItemsClickListener.attributeSelected(item.space)
            }

            // Produces text such as "Status: <translated status>", with both parts going through
            // the translation lookup.
            val statusName = item.space.getSpaceStatusTranslation(context)
            spaceStatus.text = String.format(
                "%s: %s",
                TranslationUtil.getString(context, R.string.common_status),
                statusName
            )

            val cleanness = item.space.cleanness
            // A null cleanness clears the text rather than keeping the value from a previously
            // bound space.
            spaceCleannessStatus.text =
                if (cleanness != null) cleanness.getSpaceCleannessTranslation(context) else null

            // The date shows only when it falls strictly inside a stay-over reservation. For
            // example, with arrival on the 1st and departure on the 5th, a laundry date on the 3rd
            // is shown, while one on the 1st or the 5th is hidden. A null departure counts as
            // open-ended. A null date or a null reservation list hides the row. The text is set
            // only on the visible path.
            spacelastLaundryDate.showIf {
                val laundryDate = item.space.lastLaundryDate

                if (laundryDate != null &&
                    item.stayOverReservations?.any {
                        laundryDate.compareTo(it.arrival) > 0 &&
                                it.departure?.let { departure ->
                                    laundryDate.compareTo(departure) < 0
                                } ?: true
                    } == true
                ) {
                    spacelastLaundryDate.text = String.format(
                        "%s: %s",
                        TranslationUtil.getString(context, R.string.laundry),
                        laundryDate.formatDateShort(context)
                    )
                    true
                } else false
            }

            // The name's size is forced to 40sp on every bind, overriding whatever size the layout
            // sets.
            spaceName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f)
        }

        /**
         * Nothing is released here. Every click listener is replaced on the next bind.
         */
        override fun unbindView(item: SpaceDetailsStatusItem) {
        }
    }
}
