/*
 * Renders a user row in an expandable allocation list. bindView fills in the user's name, initials
 * and room counts from a WorkAllocationCountHolder, and hooks the drop button to
 * OnDropRoomsToMaidListener with this row's user. The row's look follows the item's expanded
 * state. changeColors switches between detailed totals and a short credits number and tints the
 * counts and icons. animateOnClick rotates the expand indicator. Both run on every bind, so the
 * row only reflects a change in expansion once it is rebound.
 */
package si.peldero.facility.workallocation.items

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.mikepenz.fastadapter.FastAdapter
import si.peldero.common.models.FlexUser
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.util.getFullName

class WorkAllocationUserItem constructor(

    val user: FlexUser,
    val workAllocationCountHolder: WorkAllocationCountHolder,
    languageId: String,
    val onDropRoomsToMaidListener: OnDropRoomsToMaidListener,

    identifier: Long
) :
    AbstractParentItem(AbstractHolder(identifier)) {

    init {
        this.identifier = identifier
    }

    override val layoutRes: Int
        get() = R.layout.work_allocation_user_layout

    override val type: Int
        get() = R.id.work_allocation_user_item

    override fun getViewHolder(v: View) = ViewHolder(v)

    class ViewHolder constructor(view: View) :
        FastAdapter.ViewHolder<WorkAllocationUserItem>(view) {


        private val layout: ConstraintLayout = view.findViewById(R.id.work_allocation_user_item)

        private val userName: TextView = itemView.findViewById(R.id.user_name)
        private val roomsWithGuestCount: TextView = view.findViewById(R.id.rooms_with_guest_count)
        private val roomsWithCheckoutCount: TextView = view.findViewById(R.id.rooms_with_checkout_count)
        private val totalCount: TextView = view.findViewById(R.id.total_count)
        private val creditsCount: TextView = view.findViewById(R.id.credits_count)
        private val creditsShort: TextView = view.findViewById(R.id.credits_short)
        private val nameAbbriviation: TextView = view.findViewById(R.id.username_icon_short)
        private val roomsWithForCheck: TextView = view.findViewById(R.id.rooms_with_for_check_count)

        private val guestIcon: ImageView = view.findViewById(R.id.guest)
        private val dropRoomsButton: ImageView = view.findViewById(R.id.drop_rooms)
        private val squareIcon: ImageView = view.findViewById(R.id.square)
        private val forCheckIcon: ImageView = view.findViewById(R.id.for_check)
        private val expendableIndicator: ImageView = view.findViewById(R.id.expendable_indicator)


        override fun bindView(item: WorkAllocationUserItem, payloads: List<Any>) {

            val context = itemView.context

            userName.text = item.user.getFullName(userName.context)
            // The initials are the first character of the first name and of the last name; a null
            // or empty part adds nothing, e.g. first name "Ana" with a null last name gives "A".
            nameAbbriviation.text = "${item.user.firstname?.firstOrNull() ?: ""}${item.user.lastname?.firstOrNull() ?: ""}"
            roomsWithCheckoutCount.text = item.workAllocationCountHolder.roomsWithCheckout.toString()
            roomsWithGuestCount.text = "${item.workAllocationCountHolder.roomsWithGuest}"
            roomsWithForCheck.text = "${item.workAllocationCountHolder.roomsWithForCheck}"

            // Expanded-only labels: the translated word, a colon and the number, e.g. a total of 7
            // gives "<total text>: 7"; changeColors hides them when the row is collapsed.
            totalCount.text = "${TranslationUtil.getString(context, R.string.total)}: ${item.workAllocationCountHolder.totalCount}"
            creditsCount.text = "${TranslationUtil.getString(context, R.string.credits)}: ${item.workAllocationCountHolder.creditsCount}"
            // Collapsed-only short form showing the bare credits number.
            creditsShort.text = item.workAllocationCountHolder.creditsCount.toString()

            // Replaced on each bind, so a recycled row reports the user it currently shows.
            dropRoomsButton.setOnClickListener {

                item.onDropRoomsToMaidListener.dropRoomsToUser(item.user)
            }

            // The expanded state drives both the colors and the indicator rotation; the two calls
            // touch different views.
            changeColors(item.isExpanded)
            item.animateOnClick(itemView)
        }


        // When make is true (expanded), it shows the total and credits labels, hides the short
        // credits and uses the primary color. When make is false, it does the reverse and uses
        // dark gray.
        private fun changeColors(make: Boolean) {

            val context = itemView.context
            val color = ContextCompat.getColor(context,  if(make) R.color.primary else R.color.gray_dark)
            
            if(make){
                totalCount.visibility = View.VISIBLE
                creditsCount.visibility = View.VISIBLE
                creditsShort.visibility = View.GONE
            }
            else {
                totalCount.visibility = View.GONE
                creditsCount.visibility = View.GONE
                creditsShort.visibility = View.VISIBLE
            }



            roomsWithGuestCount.setTextColor(color)
            roomsWithCheckoutCount.setTextColor(color)
            roomsWithForCheck.setTextColor(color)

            // A single-color ColorStateList gives every state of the icon the same tint.
            forCheckIcon.imageTintList = ColorStateList.valueOf(color)
            guestIcon.imageTintList = ColorStateList.valueOf(color)
            squareIcon.imageTintList = ColorStateList.valueOf(color)


        }


        override fun unbindView(item: WorkAllocationUserItem) {

        }
    }



    /**
     * Rotates the expand indicator to 180 degrees when expanded and to 0 when collapsed, starting
     * after a 100 ms delay. It reads isExpanded at call time and sets an absolute angle, so
     * repeated calls with the same state leave the indicator where it is. v must be a view that
     * contains expendable_indicator.
     */
    fun animateOnClick(v: View) {
        val viewToAnimate = v.findViewById<View>(R.id.expendable_indicator)

        ViewCompat.animate(viewToAnimate).rotation(if(this.isExpanded) 180F else 0F )
            .setStartDelay(100)
            .start()
    }

    companion object
}
