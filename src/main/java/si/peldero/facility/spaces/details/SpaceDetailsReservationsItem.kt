/*
 * Binds a card in a space-details list that summarises one or more reservations held as a single
 * list model: status title, guest count and countries, stay dates, arrival time, guest attribute
 * badges and notes. The item supplies the model, locale and click listener, and the nested
 * ViewHolder reads them in bindView to fill its views. Values are aggregated across every
 * reservation in the list, except the title, main guest and stay dates, which come from the first
 * reservation. unbindView clears the three attribute texts so a recycled holder starts blank.
 */
package si.peldero.facility.spaces.details

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.ModelAbstractItem
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import si.peldero.common.models.Guest
import si.peldero.common.models.Reservation
import si.peldero.common.models.ReservationStatus
import si.peldero.common.models.Settings
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.util.Birthday
import si.peldero.facility.util.calculateGuestsBirthday
import si.peldero.facility.util.dip
import si.peldero.facility.util.formatTime
import si.peldero.facility.util.getStayDurationText
import si.peldero.facility.util.mutateAndTint
import si.peldero.facility.util.showIf
import si.peldero.facility.util.showNotesDialog
import timber.log.Timber

/**
 * The model list must not be empty, because bindView reads item.model[0] directly.
 */
class SpaceDetailsReservationsItem(
    reservations: List<Reservation>,
    val locale: Locale,
    var isWideCard: Boolean = false,
    private val spaceDetailsItemsClickListener: SpaceDetailsItemsClickListener
) : ModelAbstractItem<List<Reservation>, SpaceDetailsReservationsItem.ViewHolder>(
    reservations
) {
    /**
     * Wide cards report a view type apart from normal cards, so FastAdapter does not hand a holder
     * bound for one kind to the other, even though both inflate the same layout.
     */
    override val type: Int get() = if (isWideCard) -500 else R.id.space_details_reservation_item
    override fun getViewHolder(v: View) = ViewHolder(v)
    override val layoutRes: Int get() = R.layout.space_details_reservation_item

    class ViewHolder(view: View) : FastAdapter.ViewHolder<SpaceDetailsReservationsItem>(view) {
        private val title: TextView = view.findViewById(R.id.title)
        private val guestInfo: TextView = view.findViewById(R.id.guest_info)
        private val dateOfStaying: TextView = view.findViewById(R.id.date_info)
        private val timeOfStaying: TextView = view.findViewById(R.id.time_info)
        private val timeOfStayingHolder: LinearLayout = view.findViewById(R.id.time_info_holder)
        private val guestAttrHolder: View = view.findViewById(R.id.guest_attr_holder)
        /**
         * The attribute texts are only assigned when their list is non-empty, so they depend on
         * unbindView clearing them between binds.
         */
        internal val guestVipIntegrationText: TextView = view.findViewById(R.id.guest_vip_integration_text)
        internal val guestBirthDayText: TextView = view.findViewById(R.id.guest_birthday_text)
        internal val guestVipCommonText: TextView = view.findViewById(R.id.guest_vip_common_text)
        private val notes: TextView = view.findViewById(R.id.notes_count)

        init {
            val details: TextView = view.findViewById(R.id.details)
        }

        private val notesButton: View = view.findViewById(R.id.notes_button)
        private val noteIcon: ImageView = view.findViewById(R.id.notes_icon)

        @SuppressLint("SetTextI18n")
        override fun bindView(item: SpaceDetailsReservationsItem, payloads: List<Any>) {
            val context = itemView.context
            itemView.setOnClickListener {
                // The whole reservation list is passed on, not just the first reservation.
                item.spaceDetailsItemsClickListener.reservationClicked(item.model)
            }

            // Only the first reservation's status sets the title; any status other than these
            // three leaves the title text null.
            title.text = when (item.model.firstOrNull()?.status) {
                ReservationStatus.CHECKED_IN.id -> TranslationUtil.getString(context, R.string.common_status_checked_in)
                ReservationStatus.DUE_IN.id -> TranslationUtil.getString(context, R.string.common_status_reserved)
                ReservationStatus.DUE_OUT.id -> TranslationUtil.getString(context, R.string.common_departure)
                else -> null
            }


            val traces = StringBuilder()
            var notesText = ""
            // Each trace message is prefixed with a CRLF, so traces "A" and "B" become
            // "\r\nA\r\nB", starting with a line break.
            item.model.forEach { r ->
                r.traces.forEach { t -> traces.append("\r\n${t.message}") }
            }

            if (traces.isEmpty()) {
                notesButton.visibility = GONE
                noteIcon.visibility = GONE
            } else {
                notesButton.visibility = VISIBLE
                noteIcon.visibility = VISIBLE
            }
            // The listener is set even when the button is hidden, and shows the joined trace text
            // built above.
            notesButton.setOnClickListener {
                context.showNotesDialog(traces.toString())
            }

            // The count sums each reservation's guest_count field rather than counting entries in
            // the guests lists.
            val guestCount = item.model.sumOf { r -> r.guest_count }
            val mainGuest = item.model[0].guests.firstOrNull()
            val guests = mutableListOf<Guest>()
            item.model.forEach { guests.addAll(it.guests) }

            // distinctBy keeps one guest per country, including a single null-country guest, which
            // mapNotNull then drops; countries SI, SI, null, AT give SI and AT.
            val guestCountry = guests.distinctBy { it.country }.mapNotNull { it.country }

            // With a main guest and those countries this reads "Guests: 3 [SI, AT]"; without
            // either, nothing follows the count.
            guestInfo.text = String.format(
                "%s: %s%s", TranslationUtil.getString(context, R.string.guests), guestCount,
                if (mainGuest != null && guestCountry.isNotEmpty()) guestCountry.joinToString(
                    prefix = " [", postfix = "]", separator = ", "
                ) else notesText
            )
            dateOfStaying.text = item.model[0].getStayDurationText(item.locale)

            // The block's boolean result decides whether the arrival time view is shown.
            timeOfStaying.showIf {
                val dueIns = item.model.filter { r -> r.status == ReservationStatus.DUE_IN.id }
                if (dueIns.isEmpty()) return@showIf false
                // The earliest arrival among due-in reservations is the one displayed.
                val timeOfStay = Collections.min(dueIns) { r1, r2 ->
                    r1.arrival.compareTo(r2.arrival)
                }
                val calendar = Calendar.getInstance().apply {
                    time = timeOfStay.arrival.toDate()
                }
                try {
                    // A failure while applying the configured time zone is only logged, and the
                    // calendar keeps the default zone from getInstance.
                    Settings.timezone?.let { calendar.timeZone = TimeZone.getTimeZone(it) }
                } catch (exc: Throwable) {
                    Timber.e(exc)
                }
                // An arrival at exactly 00:00:00 or 23:59:59 in that zone counts as having no set
                // time, so the text is null and the view hides; 14:30:00 is formatted for the
                // item's locale.
                val text = if (
                    calendar[Calendar.HOUR_OF_DAY] == 0 &&
                    calendar[Calendar.MINUTE] == 0 &&
                    calendar[Calendar.SECOND] == 0
                    || (calendar[Calendar.HOUR_OF_DAY] == 23 &&
                            calendar[Calendar.MINUTE] == 59 &&
                            calendar[Calendar.SECOND] == 59)
                ) null
                else calendar.time.formatTime(item.locale)
                timeOfStaying.text = text
                text != null
            }
            // The holder mirrors the text's visibility so an empty row does not take space.
            timeOfStayingHolder.visibility = timeOfStaying.visibility

            // GUEST ATTRIBUTES
            val guestVipInt = mutableListOf<String>()
            item.model.forEach { r -> guestVipInt.addAll(r.attrVipIntegrationList) }
            val vipIntegration = guestVipInt.isNotEmpty()
            if (vipIntegration)
                // Values from all reservations are joined with ", ", duplicates included.
                guestVipIntegrationText.text = guestVipInt.joinToString { a -> a }

            val birthdays = mutableListOf<Birthday>()
            item.model.forEach { r -> birthdays.addAll(r.calculateGuestsBirthday()) }
            // Only birthdays falling today are shown, as a list of ages such as "30, 5".
            val todayBirthdays = birthdays.filter { b -> b.isToday }
            val birthday = todayBirthdays.isNotEmpty()
            if (birthday)
                guestBirthDayText.text = todayBirthdays.joinToString { b -> b.age.toString() }

            val guestVipCommon = mutableListOf<String>()
            item.model.forEach { r -> guestVipCommon.addAll(r.attrVipCommonList) }
            val vipCommon = guestVipCommon.isNotEmpty()
            if (vipCommon)
                guestVipCommonText.text = guestVipCommon.joinToString { a -> a }

            // The attribute row shows when at least one of the three attribute groups has values.
            guestAttrHolder.showIf {
                vipIntegration || birthday || vipCommon
            }

            // Individual badges are only updated while the row is visible; when it is hidden they
            // keep their old visibility but stay unseen inside the hidden row.
            if (guestAttrHolder.visibility == VISIBLE) {
                // Tinted attribute icons
                val size = context.dip(13)
                val primary = ContextCompat.getColor(context, R.color.primary)

                guestVipIntegrationText.showIf {
                    if (vipIntegration)
                        ContextCompat.getDrawable(context, R.drawable.ic_vip_attribute)?.mutateAndTint(
                            primary
                        ) { drawable ->
                            drawable.setBounds(Rect(0, 0, size, size))
                            guestVipIntegrationText.setCompoundDrawables(drawable, null, null, null)
                        }
                    // The badge's visibility follows whether it has values, whether or not the
                    // drawable was found.
                    vipIntegration
                }

                guestBirthDayText.showIf {
                    if (birthday)
                        ContextCompat.getDrawable(context, R.drawable.ic_b_day)?.mutateAndTint(primary) { drawable ->
                            drawable.setBounds(Rect(0, 0, size, size))
                            guestBirthDayText.setCompoundDrawables(drawable, null, null, null)
                        }
                    birthday
                }

                guestVipCommonText.showIf {
                    if (vipCommon)
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_common_attribute
                        )?.mutateAndTint(primary) { drawable ->
                            drawable.setBounds(Rect(0, 0, size, size))
                            guestVipCommonText.setCompoundDrawables(drawable, null, null, null)
                        }
                    vipCommon
                }
            }
            // ENDS GUEST ATTRIBUTES

            val traceCount: Int = item.model.sumOf { i -> i.traces.size }
            // This test uses the built text rather than traceCount, and gives the same result
            // because every trace adds at least a line break.
            if (traces.isEmpty())
                notes.visibility = GONE
            else {
                // The label shows the number of trace entries across all reservations, for example
                // "Notes: 3".
                notes.text = String.format(
                    "%s: %s",
                    TranslationUtil.getString(context, R.string.notes),
                    traceCount
                )
                notes.visibility = VISIBLE
            }
        }

        /**
         * Only the attribute texts are reset here; every other view is fully overwritten on the
         * next bind.
         */
        override fun unbindView(item: SpaceDetailsReservationsItem) {
            guestVipIntegrationText.text = null
            guestBirthDayText.text = null
            guestVipCommonText.text = null
        }

    }
}
