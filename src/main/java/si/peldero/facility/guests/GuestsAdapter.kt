/*
 * Shows guests of reservations as list rows, with name, stay dates, room and up to three attribute
 * badges, and narrows the list to followed guests when the guest type is 2. initGuestItems turns
 * each reservation into one row per guest. A reservation with no guests gets a single placeholder
 * row with a negative id. DataItem.newItem formats all text and tints all icons up front, so
 * ViewHolder.onBind only assigns values. The formatting reads locale and translated strings that
 * onAttachedToRecyclerView caches in lateinit fields, so items must be built after the adapter is
 * attached. updateUser later changes only the follow flag of existing rows and then refreshes the
 * list once.
 */
package si.peldero.facility.guests

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import si.peldero.common.models.Guest
import si.peldero.common.models.Reservation
import si.peldero.common.models.Settings
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.calculateBirthday
import si.peldero.facility.util.dip
import si.peldero.facility.util.getDateLocale
import si.peldero.facility.util.getFullName
import si.peldero.facility.util.getStayDurationText
import si.peldero.facility.util.mutateAndTint
import si.peldero.facility.util.showIf

/**
 * guestType 2 narrows filtering to followed guests; any other value, including the default 1,
 * keeps all rows.
 */
class GuestsAdapter(
    private var guestType: Int = 1,
    private val onItemClickListener: (Long) -> Unit
) : FlexListAdapter<GuestsAdapter.DataItem, GuestsAdapter.ViewHolder>() {

    override fun getViewHolder(view: View, viewType: Int): ViewHolder = ViewHolder(view)

    override fun getLayoutRes(viewType: Int) = R.layout.guest_list_item_layout

    /**
     * Caches the date locale, language id and translated labels that newItem reads through its
     * adapter argument; building items before this runs would hit an uninitialized lateinit
     * property.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        locale = recyclerView.context.getDateLocale()
        languageId = getLanguageId(sharedPreferences)
        spacePrefix = TranslationUtil.getString(recyclerView.context, R.string.room)
        attributesPrefix = TranslationUtil.getString(recyclerView.context, R.string.attributes)
        guestNameHidden = TranslationUtil.getString(recyclerView.context, R.string.guest_name_hidden)
        guestNameUnknown = TranslationUtil.getString(recyclerView.context, R.string.user_unknown)
    }

    /**
     * For guest type 2, rows with isFollowed false are dropped first, and the base filter then
     * matches the remaining rows against the search sequence.
     */
    override fun getFilteredList(sequence: CharSequence?, dataList: List<DataItem>): List<DataItem> {
        return if (guestType == 2) {
            super.getFilteredList(sequence, dataList.filter { item ->
                return@filter item.isFollowed
            })
        } else super.getFilteredList(sequence, dataList)
    }

    /**
     * Holds finished display values, so each badge carries its own visibility flag, joined text
     * and ready-sized icon.
     */
    data class DataItem(
        val id: Long,
        val guestInfoText: String,
        val dateOfStaying: String,
        val spaceNameText: String,
        val attributesPrefix: String?,
        val vipIntegrationVisible: Boolean,
        val vipIntegrationText: String,
        val vipIntegrationIcon: Drawable?,
        val birthDayVisible: Boolean,
        val birthDayText: String,
        val birthDayIcon: Drawable?,
        val vipCommonVisible: Boolean,
        val vipCommonText: String,
        val vipCommonIcon: Drawable?,
        var isFollowed: Boolean
    ) : FlexListAdapter.DataItem(id) {
        /**
         * Placeholder rows for reservations without guests have negative ids and cannot be
         * clicked; copies made by copyData recompute this from the same id.
         */
        override var isClickable = !id.isUnknownGuest()

        override fun copyData(): DataItem = copy()

        /**
         * The id and the attributes prefix are left out, so searching by the label word does not
         * match every row.
         */
        override fun getSearchValues(): List<String> =
            listOfNotNull(
                guestInfoText,
                dateOfStaying,
                spaceNameText,
                vipIntegrationText,
                birthDayText,
                vipCommonText
            )

        companion object {
            /**
             * Creates new instance of [DataItem]
             */
            fun newItem(
                context: Context,
                id: Long, guest: Guest? = null, reservation: Reservation,
                isFollowed: Boolean = false,
                adapter: GuestsAdapter
            ): DataItem {
                // Attribute lists are joined with a comma and space, for example ["Gold", "Late"]
                // becomes "Gold, Late"; an empty list hides the badge and leaves the text empty.
                val vipIntegrationVisible = reservation.attrVipIntegrationList.isNotEmpty()
                val vipIntegrationText =
                    if (vipIntegrationVisible) reservation.attrVipIntegrationList.joinToString(", ") else ""
                // The birthday badge appears only when the birthday falls today, and its text is
                // the age alone, for example 40 gives "40".
                val birthDay =
                    guest?.calculateBirthday()?.takeIf { birthday -> birthday.isToday }
                val birthDayVisible = birthDay != null
                val birthDayText = if (birthDay != null) "${birthDay.age}" else ""
                val vipCommonVisible = reservation.attrVipCommonList.isNotEmpty()
                val vipCommonText =
                    if (vipCommonVisible) reservation.attrVipCommonList.joinToString(", ") else ""
                var vipIntegrationIcon: Drawable? = null
                var birthDayIcon: Drawable? = null
                var vipCommonIcon: Drawable? = null
                // Icons are loaded only when at least one badge shows. Each is 13 dp square, and
                // its bounds are set by hand because setCompoundDrawables draws a drawable at its
                // existing bounds.
                if (vipIntegrationVisible || birthDayVisible || vipCommonVisible) {
                    val iconSize = context.dip(13)
                    val color = ContextCompat.getColor(context, R.color.primary)
                    // An icon stays null if the drawable cannot be loaded, and the badge then
                    // shows text only.
                    if (vipIntegrationVisible) ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_vip_attribute
                    )
                        ?.mutateAndTint(color) { icon ->
                            icon.bounds = Rect(0, 0, iconSize, iconSize)
                            vipIntegrationIcon = icon
                        }
                    if (birthDayVisible) ContextCompat.getDrawable(context, R.drawable.ic_b_day)
                        ?.mutateAndTint(color) { icon ->
                            icon.bounds = Rect(0, 0, iconSize, iconSize)
                            birthDayIcon = icon
                        }
                    if (vipCommonVisible) ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_common_attribute
                    )
                        ?.mutateAndTint(color) { icon ->
                            icon.bounds = Rect(0, 0, iconSize, iconSize)
                            vipCommonIcon = icon
                        }
                }
                // With no guest, or a guest with no name, the unknown-user text is
                // used. With a country, the result reads "Name [country]".
                val guestName = guest?.takeIf { !it.firstname.isNullOrBlank() || !it.lastname.isNullOrBlank() }
                    ?.getFullName(adapter.guestNameHidden) ?: adapter.guestNameUnknown
                // With a country the text reads like "Ana Novak [SI]"; without one it is the name
                // or the unknown-user text alone.
                val guestInfoText =
                    if (guest?.country == null) guestName else "$guestName [${guest.country}]"

                // The room text is looked up in Settings.spaces_lang, first by the reservation's
                // space id as a string and then by language id, and falls back to "/", giving
                // "<room label>: /" when either step is missing.
                return DataItem(
                    id,
                    guestInfoText,
                    reservation.getStayDurationText(adapter.locale),
                    String.format(
                        "%s: %s", adapter.spacePrefix,
                        Settings.spaces_lang?.get(reservation.id_space.toString())
                            ?.get(adapter.languageId) ?: "/"
                    ),
                    String.format("%s: ", adapter.attributesPrefix),
                    vipIntegrationVisible,
                    vipIntegrationText,
                    vipIntegrationIcon,
                    birthDayVisible,
                    birthDayText,
                    birthDayIcon,
                    vipCommonVisible,
                    vipCommonText,
                    vipCommonIcon,
                    isFollowed
                )
            }
        }
    }

    /**
     * Only changes the value that getFilteredList reads on its next run; it does not refilter by
     * itself.
     */
    fun setGuestType(type: Int) {
        guestType = type
    }

    /**
     * Inner class so rows can call the adapter's onItemClickListener.
     */
    inner class ViewHolder(view: View) : FlexListAdapter.ViewHolder<DataItem>(view) {

        private val guestInfo = view.findViewById<TextView>(R.id.guest_info)
        private val dateOfStaying = view.findViewById<TextView>(R.id.date_info)
        private val spaceName = view.findViewById<TextView>(R.id.space_name)
        /**
         * The same view id is looked up twice: as a plain View for showing or hiding, and as a
         * TextView for its label text.
         */
        private val guestAttrsHolder = view.findViewById<View>(R.id.guest_attrs_prefix)
        private val guestAttrsPrefix = view.findViewById<TextView>(R.id.guest_attrs_prefix)
        internal val guestVipIntegrationText =
            view.findViewById<TextView>(R.id.guest_vip_integration_text)
        internal val guestBirthDayText = view.findViewById<TextView>(R.id.guest_birthday_text)
        internal val guestVipCommonText = view.findViewById<TextView>(R.id.guest_vip_common_text)
        private val followIndicator = view.findViewById<ImageView>(R.id.follow_indicator)

        override fun onBind(position: Int, item: DataItem, payloads: List<Any>) {
            guestInfo.text = item.guestInfoText
            spaceName.text = item.spaceNameText
            dateOfStaying.text = item.dateOfStaying
            guestAttrsPrefix.text = item.attributesPrefix
            // Text and icon are set only when the badge is visible, and the block returns the
            // visibility flag handed to showIf.
            guestVipIntegrationText.showIf {
                if (item.vipIntegrationVisible) {
                    guestVipIntegrationText.text = item.vipIntegrationText
                    guestVipIntegrationText.setCompoundDrawables(
                        item.vipIntegrationIcon,
                        null,
                        null,
                        null
                    )
                }
                return@showIf item.vipIntegrationVisible
            }
            guestBirthDayText.showIf {
                if (item.birthDayVisible) {
                    guestBirthDayText.text = item.birthDayText
                    guestBirthDayText.setCompoundDrawables(
                        item.birthDayIcon,
                        null,
                        null,
                        null
                    )
                }
                return@showIf item.birthDayVisible
            }
            guestVipCommonText.showIf {
                if (item.vipCommonVisible) {
                    guestVipCommonText.text = item.vipCommonText
                    guestVipCommonText.setCompoundDrawables(
                        item.vipCommonIcon,
                        null,
                        null,
                        null
                    )
                }
                return@showIf item.vipCommonVisible
            }

            // This must run after the three badge calls above, because it reads their resulting
            // visibility; the attributes label shows if any badge shows.
            guestAttrsHolder.showIf {
                return@showIf guestVipIntegrationText.isVisible
                        || guestBirthDayText.isVisible || guestVipCommonText.isVisible
            }
            followIndicator.showIf { item.isFollowed }
            // The listener is set only for clickable rows and passes the row id, which is the
            // guest id for real guests.
            if (item.isClickable) itemView.setOnClickListener { onItemClickListener(item.id) }
        }

        /**
         * Clears the texts and the click listener so no stale values or callbacks stay on the
         * views.
         */
        override fun onDestroy() {
            guestInfo.text = null
            dateOfStaying.text = null
            spaceName.text = null
            guestVipIntegrationText.text = null
            guestBirthDayText.text = null
            guestVipCommonText.text = null

            itemView.setOnClickListener(null)
        }
    }

    /**
     * Rows are created inside the loader handed to initItems, following reservation order and
     * guest order; followedGuestIds sets the initial follow flag of each real guest.
     */
    fun initGuestItems(
        context: Context,
        reservations: List<Reservation>,
        followedGuestIds: List<Long>,
        onCompleteDispatcher: CoroutineDispatcher = Dispatchers.Main,
        onComplete: (suspend (Int) -> Unit)? = null
    ) {
        launchOnMain {
            initItems(dispatcher = onCompleteDispatcher, loader = {
                val _items = mutableListOf<DataItem>()
                // Reservations without guests get unique negative ids
                var idForUnknownGuest = -System.currentTimeMillis()
                reservations.forEach { reservation ->
                    val guests = reservation.guests
                    if (guests.isEmpty()) {
                        _items.add(
                            DataItem.newItem(
                                context = context,
                                id = --idForUnknownGuest,
                                reservation = reservation,
                                adapter = this@GuestsAdapter
                            )
                        )
                        // Returning from the forEach lambda skips to the next reservation, like
                        // continue.
                        return@forEach
                    }
                    guests.forEach { guest ->
                        _items.add(
                            DataItem.newItem(
                                context = context,
                                id = guest.id,
                                guest = guest,
                                reservation = reservation,
                                isFollowed = followedGuestIds.contains(guest.id),
                                adapter = this@GuestsAdapter
                            )
                        )
                    }

                }
                _items
            })
            // Receives itemCount once initItems has returned.
            onComplete?.invoke(itemCount)
        }
    }

    /**
     * Recomputes the follow flag of every current row from the new id list and then refreshes
     * once, instead of rebuilding rows.
     */
    fun updateUser(followedGuestIds: List<Long>) {
        launchOnMain {
            getDataList(dispatcher = dispatcher) { dataItems ->
                for (i in dataItems) {
                    // Inside apply, id is the row's own id; the row is changed in place.
                    updateItem(i.id, false, updater = { it?.apply { isFollowed = followedGuestIds.contains(id) } })
                }
                notifyDataChanged()
            }
        }
    }

    /**
     * Null comparator and predicate leave rows in the order the loader produced.
     */
    override var sortComparator: Comparator<DataItem>? = null

    override var filterPredicate: ((DataItem) -> Boolean)? = null

    /**
     * Filled in onAttachedToRecyclerView and read by DataItem.newItem.
     */
    private lateinit var spacePrefix: String
    private lateinit var languageId: String
    private lateinit var locale: Locale
    private lateinit var attributesPrefix: String
    private lateinit var guestNameHidden: String
    private lateinit var guestNameUnknown: String

    companion object {
        /**
         * Any negative id marks a placeholder row for a reservation without guests.
         */
        fun Long.isUnknownGuest(): Boolean = this < 0
    }
}
