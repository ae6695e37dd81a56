/*
 * Builds a horizontal row of equally wide tabs and keeps one of them selected. Each tab is a
 * vertical layout of icon, title and a hidden badge, and its click goes through setCurrentItem,
 * which consults the listener and tints only the selected icon. setNotification reaches the badge
 * by child index.
 */
package si.peldero.facility.bottomnavigation

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Row of equally wide tabs, one per added item; the selected tab takes its item's colour.
 */
class AHBottomNavigation @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Index i here matches child i of this layout, because addItem appends to both together.
     */
    private val items = mutableListOf<AHBottomNavigationItem>()

    /**
     * -1 means no tab yet, so the first addItem selects tab 0 without calling the listener.
     */
    private var currentItem = -1

    private var tabSelectedListener: OnTabSelectedListener? = null

    /** Told of every tab click; returning false keeps the current tab. */
    interface OnTabSelectedListener {
        fun onTabSelected(position: Int, wasSelected: Boolean): Boolean
    }

    fun setOnTabSelectedListener(listener: OnTabSelectedListener?) {
        tabSelectedListener = listener
    }

    init {
        orientation = HORIZONTAL
    }

    fun addItem(item: AHBottomNavigationItem) {
        val position = items.size
        items.add(item)
        // The order of children (icon, title, badge) is relied on by setCurrentItem, which reads
        // index 0, and by setNotification, which reads index 2.
        val tab = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            addView(ImageView(context).apply { setImageDrawable(item.icon) })
            addView(TextView(context).apply { text = item.title })
            addView(TextView(context).apply { visibility = View.GONE })
            // The click keeps the index from add time, which matches items only while tabs are
            // appended in order.
            setOnClickListener { setCurrentItem(position, true) }
        }
        addView(tab, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        if (currentItem < 0) setCurrentItem(0, false)
    }

    fun setCurrentItem(position: Int, useCallback: Boolean) {
        if (position !in items.indices) return
        // With no listener the comparison is null == false, so the change goes ahead, and only an
        // explicit false cancels it. Clicking the current tab passes wasSelected as true.
        if (useCallback && tabSelectedListener?.onTabSelected(position, position == currentItem) == false) return
        currentItem = position
        for (i in 0 until childCount) {
            val tab = getChildAt(i) as LinearLayout
            val tint = if (i == position) ColorStateList.valueOf(items[i].color) else null
            (tab.getChildAt(0) as ImageView).imageTintList = tint
            tab.isSelected = i == position
        }
    }

    /** Shows [title] as the badge of the tab at [itemPosition]; an empty title hides it. */
    fun setNotification(title: String, itemPosition: Int) {
        val badge = (getChildAt(itemPosition) as? LinearLayout)?.getChildAt(2) as? TextView ?: return
        badge.text = title
        badge.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
    }
}
