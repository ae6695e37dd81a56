/*
 * Provides a FastAdapter list item that shows a titled image button for one bottom-menu entry. The
 * entry's QuestionnaireBottomButtonType sets both its identifier, such as 6002 for Severity, and
 * its sort position from the enum ordinal. The ViewHolder binds the title, icon and click
 * callback. It picks an active or inactive look depending on whether the bind payloads contain
 * ITEM_STATE_ACTIVE.
 */
package si.peldero.facility.questionnaires.add.question

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem
import si.peldero.facility.util.setImageTintRes
import si.peldero.facility.util.tintBackgroundRes

class ImageButtonItem(
    inputType: QuestionnaireBottomButtonType,
    private val title: String,
    private val iconRes: Int,
    extra: Int = 0,
    val onClick: () -> Unit
) :
    AbstractSortableItem<ImageButtonItem.ViewHolder>() {

    override var identifier: Long = inputType.id
    /**
     * The ordinal gives Comment 0, Severity 1 and Attachment 2, so buttons sort in enum
     * declaration order.
     */
    override val sortOrder: Int = inputType.ordinal

    override val type: Int
        get() = R.id.item_image_button_type
    /**
     * A null key and empty save and restore methods mean the item keeps no state of its own across
     * recreation.
     */
    override val savedInstanceStateKey: String?
        get() = null
    override val layoutRes: Int
        get() = R.layout.item_image_button

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun onSaveInstanceState(outState: Bundle) {

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {

    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<ImageButtonItem>(view) {
        private val titleView: TextView = view.findViewById(R.id.image_button_title)
        private val imageButton: ImageButton = view.findViewById(R.id.image_button_image)

        override fun bindView(item: ImageButtonItem, payloads: List<Any>) {
            titleView.text = item.title
            imageButton.setImageResource(item.iconRes)

            // The active style is chosen only when the payload list carries this marker; a plain
            // bind with no payloads always shows the inactive style.
            if (payloads.contains(ITEM_STATE_ACTIVE)) {
                imageButton.setBackgroundResource(R.drawable.flex_image_button)
                imageButton.setImageTintRes(R.color.white)
                imageButton.tintBackgroundRes(R.color.teal_green)
            } else {
                imageButton.setBackgroundResource(R.drawable.flex_image_button_custom)
                imageButton.setImageTintRes(R.color.colorPrimaryDark)
                // Clears the teal tint that an earlier active bind may have left on a recycled
                // view.
                imageButton.setBackgroundTintList(null)
            }

            imageButton.setOnClickListener {
                item.onClick()
            }
        }

        override fun unbindView(item: ImageButtonItem) {
            // Removing the listener stops a recycled view from calling the previous item's
            // onClick.
            titleView.text = null
            imageButton.setOnClickListener(null)
        }
    }

    companion object {
        const val ITEM_STATE_ACTIVE = "STATE_ACTIVE"
    }
}
