/*
 * Holds the data for a list header row: a translated title, an optional icon, a count text, a
 * divider flag and an id. newItem passes the view type to the constructor and fills the other
 * fields through updateItem. updateItem turns the title string resource into text with the given
 * context. equals and hashCode are written by hand, and equals compares countText by its
 * characters.
 */
package si.peldero.facility.common.list.impl

import android.content.Context
import android.text.TextUtils
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.common.list.AbstractSortableItem

data class ListHeaderItem @JvmOverloads constructor(
        var titleText: String? = null,
        @DrawableRes var iconResId: Int? = null,
        var countText: CharSequence? = null,
        var showDivider: Boolean = false,
        var headerId: Int = 0,
        override val viewType: Int = 0,
        override var sortOrder: Int? = SORT_ORDER_DEFAULT
): AbstractSortableItem<Int>() {

    companion object {
        /**
         * viewType goes to the constructor because it is a val, so updateItem cannot change it
         * later.
         */
        fun newItem(
                context: Context,
                @StringRes title: Int,
                @DrawableRes icon: Int? = null,
                countText: CharSequence? = null,
                showDivider: Boolean = false,
                headerId: Int = 0,
                viewType: Int = 0,
                sortOrder: Int? = SORT_ORDER_DEFAULT): ListHeaderItem
                = ListHeaderItem(viewType = viewType).updateItem(context, title, icon, countText, showDivider, headerId, sortOrder)
    }

    override fun getSearchValues(): List<String> = emptyList()

    override fun copyData(): ListHeaderItem = this.copy()

    /**
     * headerId and sortOrder keep their current values when left out. icon, countText and
     * showDivider go back to null, null and false.
     */
    fun updateItem(
            context: Context,
            @StringRes title: Int,
            @DrawableRes icon: Int? = null,
            countText: CharSequence? = null,
            showDivider: Boolean = false,
            headerId: Int = this.headerId,
            sortOrder: Int? = this.sortOrder): ListHeaderItem = this.apply {
        // titleText holds the text resolved for this context at update time, so showing a
        // different translation needs another call to updateItem.
        this.titleText = TranslationUtil.getString(context, title)
        this.iconResId = icon
        this.countText = countText
        this.showDivider = showDivider
        this.headerId = headerId
        this.sortOrder = sortOrder
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ListHeaderItem

        if (titleText != other.titleText) return false
        if (iconResId != other.iconResId) return false
        // countText is compared by its characters, not by CharSequence equality
        if (!TextUtils.equals(countText, (other as? ListHeaderItem)?.countText)) return false
        if (showDivider != other.showDivider) return false
        if (headerId != other.headerId) return false
        if (viewType != other.viewType) return false
        if (sortOrder != other.sortOrder) return false

        return true
    }

    /**
     * Combines the same seven fields that equals compares, multiplying by 31 at each step. A null
     * value counts as 0.
     */
    override fun hashCode(): Int {
        var result = titleText?.hashCode() ?: 0
        result = 31 * result + (iconResId ?: 0)
        result = 31 * result + (countText?.hashCode() ?: 0)
        result = 31 * result + showDivider.hashCode()
        result = 31 * result + headerId
        result = 31 * result + viewType
        result = 31 * result + (sortOrder ?: 0)
        return result
    }

}
