/*
 * Represents one tab of the tasks screen and decides which assignment items fall under it. It
 * draws its own tab view and carries itself across a Parcel. matchesItem combines an optional
 * space filter, the parent-only switch in AssignmentsPresenter and a per-grouping test against
 * groupByParam or the range groupByRangeFrom to groupByRangeTo. updateTabCount stores new counts
 * and calls updateTabView, which inflates a layout chosen by groupBy once and then only refreshes
 * its texts and icon. The constructor that takes a Parcel must read fields in exactly the order
 * writeToParcel writes them.
 */
package si.peldero.facility.tasks

import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.Timestamp
import si.peldero.common.models.FilterModel
import si.peldero.facility.R
import si.peldero.facility.tasks.list.AssignmentDataItem
import si.peldero.facility.util.setBackgroundTintRes
import si.peldero.facility.util.showIf

/**
 * One tab's filter and grouping values plus its mutable badge counts; groupByParam and both range
 * values are untyped, but only Int, Long and Timestamp survive a parcel round trip.
 */
class TasksTabItem(
        val id: Long,
        val filterModel: FilterModel,
        val title: String? = null,
        val subtitle: String? = null,
        private val spaceId: Long? = null,
        private val reservationSpaces: List<Long>? = null,
        val groupBy: AssignmentsPresenter.GroupBy,
        private val groupByParam: Any? = null,
        private val groupByRangeFrom: Any? = null,
        private val groupByRangeTo: Any? = null,
        var notificationCount: Int = 0,
        var notificationCompletedCount: Int = 0,
        var notificationUncompletedCount: Int = 0
) : Parcelable {
    /**
     * Returns true only if the item passes the space checks, is not hidden by the parent-only
     * switch, and passes the test for this tab's groupBy; any failed step returns false.
     */
    fun matchesItem(dataItem: AssignmentDataItem): Boolean {
        // A null spaceId accepts every space; otherwise the item's spaceId must be equal to it.
        var matchesSpaces = spaceId == null || spaceId == dataItem.spaceId

        // provera vnosov po seznamu prostorov na rezervaciji
        if (matchesSpaces && reservationSpaces != null) {
            // When a reservation list is set, an item with no space is rejected even if spaceId
            // was null.
            matchesSpaces = dataItem.spaceId != null && reservationSpaces.any{ it == dataItem.spaceId }
        }

        // With AssignmentsPresenter.showOnlyParent on, a Default tab hides items whose
        // parentMatchingFilters contain this tab's id. Other groupings hide them if they contain
        // any sub-filter id. A null parentMatchingFilters never hides an item.
        if (matchesSpaces) {
            // ce je vklopljen showOnlyParent, naj se child vnosi ne vidijo
            if (AssignmentsPresenter.showOnlyParent &&
                    if (groupBy == AssignmentsPresenter.GroupBy.Default) dataItem.parentMatchingFilters?.contains(id) == true
                    else filterModel.subFilterList.any { dataItem.parentMatchingFilters?.contains(it.id) == true }
            ) return false

            // Every branch except Default also requires the item to match at least one sub-filter
            // of filterModel; Default checks only this tab's own id.
            return when (groupBy) {
                AssignmentsPresenter.GroupBy.Default -> dataItem.matchingFilters.contains(id)
                AssignmentsPresenter.GroupBy.Priority -> groupByParam == dataItem.priority && filterModel.subFilterList.any { dataItem.matchingFilters.contains(it.id) }
                AssignmentsPresenter.GroupBy.Date -> {
                    // When both range ends are Long, the range is inclusive: from 10 and to 20
                    // accept createdDay 10, 15 and 20 but not 21. Otherwise createdDay must equal
                    // groupByParam exactly.
                    val ocena = if (groupByRangeFrom is Long && groupByRangeTo is Long) dataItem.createdDay >= groupByRangeFrom && dataItem.createdDay <= groupByRangeTo
                    else groupByParam == dataItem.createdDay
                    ocena && filterModel.subFilterList.any { dataItem.matchingFilters.contains(it.id) }
                }
                AssignmentsPresenter.GroupBy.DueDate -> {
                    // An item with a null dueDay never matches a range. In exact mode it matches
                    // only when groupByParam is also null.
                    val ocena = if (groupByRangeFrom is Long && groupByRangeTo is Long) (dataItem.dueDay?.let { it >= groupByRangeFrom && it <= groupByRangeTo } == true)
                    else groupByParam == dataItem.dueDay
                    ocena && filterModel.subFilterList.any { dataItem.matchingFilters.contains(it.id)}
                }
                AssignmentsPresenter.GroupBy.FutureDate -> {
                    // Same rule as DueDate, applied to futureDay.
                    val ocena = if (groupByRangeFrom is Long && groupByRangeTo is Long) (dataItem.futureDay?.let { it >= groupByRangeFrom && it <= groupByRangeTo } == true)
                    else groupByParam == dataItem.futureDay
                    ocena && filterModel.subFilterList.any { dataItem.matchingFilters.contains(it.id)}
                }
                AssignmentsPresenter.GroupBy.Code -> groupByParam == dataItem.codeId && filterModel.subFilterList.any { dataItem.matchingFilters.contains(it.id) }
                // A non-null groupByParam matches items whose assignees map has that key. A null
                // groupByParam matches items with no assignees or a null map, so it acts as the
                // unassigned tab.
                AssignmentsPresenter.GroupBy.Assignee -> (dataItem.assignees?.containsKey(groupByParam) == true || (groupByParam == null && dataItem.assignees.isNullOrEmpty())) && filterModel.subFilterList.any { dataItem.matchingFilters.contains(it.id) }
                // Compares against state.value, so groupByParam must hold that value, not the
                // state object.
                AssignmentsPresenter.GroupBy.State -> groupByParam == dataItem.state.value && filterModel.subFilterList.any { dataItem.matchingFilters.contains(it.id) }
            }
        }

        return false
    }

    /**
     * The parameter order puts uncompleted before completed, which differs from the field order,
     * so callers must pass them in that order. The view is redrawn only when at least one of the
     * three counts changed.
     */
    fun updateTabCount(tab: TabLayout.Tab, notificationCount: Int, notificationUncompletedCount: Int, notificationCompletedCount: Int) {
        if (this.notificationCount != notificationCount ||
                this.notificationCompletedCount != notificationCompletedCount ||
                this.notificationUncompletedCount != notificationUncompletedCount) {
            this.notificationCount = notificationCount
            this.notificationCompletedCount = notificationCompletedCount
            this.notificationUncompletedCount = notificationUncompletedCount
            updateTabView(tab)
        }
    }

    /**
     * Returns the tab height including top and bottom margins for the date and assignee layouts,
     * and null for the common layout.
     */
    fun updateTabView(tab: TabLayout.Tab): Int? {
        var tabHeight: Int? = null
        when (groupBy) {
            AssignmentsPresenter.GroupBy.Date,
            AssignmentsPresenter.GroupBy.DueDate,
            AssignmentsPresenter.GroupBy.FutureDate -> {
                // Reusing an existing customView means the layout is inflated and measured only
                // once per tab, so later calls only update its contents.
                var tabHolder = tab.customView
                if (tabHolder == null) {
                    // Inflating with tab.view as parent but not attaching gives the view layout
                    // params from that parent, which the margin cast further down relies on.
                    tabHolder = LayoutInflater.from(tab.view.context).inflate(R.layout.assignment_tab_item_group_by_date, tab.view, false) as View
                    tab.customView = tabHolder
                    // izmeri view, da je measuredHeight na voljo
                    tabHolder.measure(0, 0)
                }

                // A null title is shown as "?" in the date layout only; the other layouts show
                // null titles as empty text.
                tabHolder.findViewById<TextView>(R.id.tabTitle)?.apply { text = title ?: "?" }
                tabHolder.findViewById<TextView>(R.id.tabSubtitle)?.apply {
                    text = subtitle
                    // INVISIBLE rather than GONE keeps the subtitle's space, so date tabs keep the
                    // same height with or without a subtitle.
                    visibility = if (subtitle != null) View.VISIBLE else View.INVISIBLE
                }
                tabHolder.findViewById<ImageView>(R.id.tabTitleDate)?.apply {
                    // The date icon is shown only when there is no subtitle, so it appears in
                    // place of the subtitle.
                    showIf { subtitle == null }
                }
                tabHolder.findViewById<View>(R.id.tabIndicator)?.apply {
                    // The indicator is tinted with the primary color only when this tab's id
                    // equals a Long groupByRangeFrom, and is transparent otherwise.
                    setBackgroundTintRes(if (groupByRangeFrom is Long && this@TasksTabItem.id == groupByRangeFrom) R.color.primary else R.color.transparent)
                }
                tabHolder.findViewById<TextView>(R.id.tabBadge)?.apply {
                    text = notificationCount.toString()
                }
                tabHolder.findViewById<ImageView>(R.id.imageView)?.apply {
                    setImageResource(getTabIconResId())
                }

                // visina taba skupaj z zgornjim in spodnjim robom
                tabHeight = tabHolder.measuredHeight + (tabHolder.layoutParams as ViewGroup.MarginLayoutParams).topMargin + (tabHolder.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
            }
            // The assignee layout also shows separate uncompleted and completed counts next to the
            // total.
            AssignmentsPresenter.GroupBy.Assignee -> {
                var tabHolder = tab.customView
                if (tabHolder == null) {
                    tabHolder = LayoutInflater.from(tab.view.context).inflate(R.layout.assignment_tab_item_group_by_user, tab.view, false) as View
                    tab.customView = tabHolder
                    // Measuring with 0, 0 means unspecified width and height, so measuredHeight is
                    // the view's natural size.
                    tabHolder.measure(0, 0)
                }

                tabHolder.findViewById<TextView>(R.id.tabTitleBadge)?.apply { text = title }
                tabHolder.findViewById<TextView>(R.id.tabBadge)?.apply { text = notificationCount.toString() }
                tabHolder.findViewById<ImageView>(R.id.imageView)?.apply { setImageResource(getTabIconResId()) }
                tabHolder.findViewById<TextView>(R.id.uncompletedBadge)?.apply { text = notificationUncompletedCount.toString() }
                tabHolder.findViewById<TextView>(R.id.completedBadge)?.apply { text = notificationCompletedCount.toString() }

                tabHeight = tabHolder.measuredHeight + (tabHolder.layoutParams as ViewGroup.MarginLayoutParams).topMargin + (tabHolder.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
            }
            else -> {
                var tabHolder = tab.customView
                if (tabHolder == null) {
                    tabHolder = LayoutInflater.from(tab.view.context).inflate(R.layout.assignment_tab_item_common, tab.view, false) as View
                    tab.customView = tabHolder
                    tabHolder.measure(0, 0)
                }

                tabHolder.findViewById<TextView>(R.id.tabTitleBadge)?.apply { text = title }
                tabHolder.findViewById<TextView>(R.id.tabBadge)?.apply { text = notificationCount.toString() }
                tabHolder.findViewById<ImageView>(R.id.imageView)?.apply { setImageResource(getTabIconResId()) }
            }
        }

        return tabHeight
    }

    /**
     * For Default tabs it uses the icon of the sub-filter whose id equals this tab's id. It falls
     * back to the filter's own icon when no sub-filter matches or that sub-filter has a null icon.
     */
    fun getTabIconResId(): Int {
        return when (groupBy) {
            AssignmentsPresenter.GroupBy.Default -> filterModel.subFilterList.firstOrNull { it.id == id }?.iconResId ?: filterModel.iconResId
            else -> filterModel.iconResId
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them. reservationSpaces comes back as
     * null when it was written as either null or an empty list.
     */
    constructor(parcel: Parcel) : this(
            id = parcel.readLong(),
            title = parcel.readString(),
            subtitle = parcel.readString(),
            filterModel = parcel.readSerializable() as FilterModel,
            spaceId = parcel.readValue(Long::class.java.classLoader) as? Long,
            reservationSpaces = ArrayList<Long>().also { parcel.readList(it as List<Long>, Long::class.java.classLoader) }.takeIf { it.isNotEmpty() },
            groupBy = parcel.readSerializable() as AssignmentsPresenter.GroupBy,
            groupByParam = when (parcel.readByte().toInt()) {
                // Tag 0 is read as Int, 1 as Long and 2 as Timestamp. Any other tag, including -1
                // for null, gives null.
                0 -> parcel.readInt()
                1 -> parcel.readLong()
                2 -> parcel.readParcelable<Timestamp>(Timestamp::class.java.classLoader)
                else -> null
            },
            groupByRangeFrom = when (parcel.readByte().toInt()) {
                0 -> parcel.readInt()
                1 -> parcel.readLong()
                2 -> parcel.readParcelable<Timestamp>(Timestamp::class.java.classLoader)
                else -> null
            },
            groupByRangeTo = when (parcel.readByte().toInt()) {
                0 -> parcel.readInt()
                1 -> parcel.readLong()
                2 -> parcel.readParcelable<Timestamp>(Timestamp::class.java.classLoader)
                else -> null
            },
            notificationCount = parcel.readInt(),
            notificationCompletedCount = parcel.readInt(),
            notificationUncompletedCount = parcel.readInt()
    ) {
    }

    /**
     * Each of the three untyped group values is written as a one-byte type tag followed by the
     * value. A value of any type other than Int, Long or Timestamp gets the null tag and is read
     * back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeSerializable(filterModel)
        // writeValue keeps a null spaceId distinct from a number, which a plain writeLong could
        // not.
        parcel.writeValue(spaceId)
        parcel.writeList(reservationSpaces)
        parcel.writeSerializable(groupBy)
        // oznaka tipa: 0 = Int, 1 = Long, 2 = Timestamp, -1 = null
        when (groupByParam) {
            is Int -> {
                parcel.writeByte(0)
                parcel.writeInt(groupByParam)
            }
            is Long -> {
                parcel.writeByte(1)
                parcel.writeLong(groupByParam)
            }
            is Timestamp -> {
                parcel.writeByte(2)
                parcel.writeParcelable(groupByParam, flags)
            }
            else -> parcel.writeByte((-1).toByte())
        }
        when (groupByRangeFrom) {
            is Int -> {
                parcel.writeByte(0)
                parcel.writeInt(groupByRangeFrom)
            }
            is Long -> {
                parcel.writeByte(1)
                parcel.writeLong(groupByRangeFrom)
            }
            is Timestamp -> {
                parcel.writeByte(2)
                parcel.writeParcelable(groupByRangeFrom, flags)
            }
            else -> parcel.writeByte((-1).toByte())
        }
        when (groupByRangeTo) {
            is Int -> {
                parcel.writeByte(0)
                parcel.writeInt(groupByRangeTo)
            }
            is Long -> {
                parcel.writeByte(1)
                parcel.writeLong(groupByRangeTo)
            }
            is Timestamp -> {
                parcel.writeByte(2)
                parcel.writeParcelable(groupByRangeTo, flags)
            }
            else -> parcel.writeByte((-1).toByte())
        }
        parcel.writeInt(notificationCount)
        parcel.writeInt(notificationCompletedCount)
        parcel.writeInt(notificationUncompletedCount)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * All constructor values and the three mutable counts take part in equality. Two items that
     * differ only in their counts are therefore not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TasksTabItem) return false

        if (id != other.id) return false
        if (filterModel != other.filterModel) return false
        if (title != other.title) return false
        if (subtitle != other.subtitle) return false
        if (spaceId != other.spaceId) return false
        if (reservationSpaces != other.reservationSpaces) return false
        if (groupBy != other.groupBy) return false
        if (groupByParam != other.groupByParam) return false
        if (groupByRangeFrom != other.groupByRangeFrom) return false
        if (groupByRangeTo != other.groupByRangeTo) return false
        if (notificationCount != other.notificationCount) return false
        if (notificationCompletedCount != other.notificationCompletedCount) return false
        if (notificationUncompletedCount != other.notificationUncompletedCount) return false

        return true
    }

    /**
     * Uses the same fields as equals, so the hash changes whenever updateTabCount stores new
     * counts.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + filterModel.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (subtitle?.hashCode() ?: 0)
        result = 31 * result + (spaceId?.hashCode() ?: 0)
        result = 31 * result + (reservationSpaces?.hashCode() ?: 0)
        result = 31 * result + groupBy.hashCode()
        result = 31 * result + (groupByParam?.hashCode() ?: 0)
        result = 31 * result + (groupByRangeFrom?.hashCode() ?: 0)
        result = 31 * result + (groupByRangeTo?.hashCode() ?: 0)
        result = 31 * result + notificationCount
        result = 31 * result + notificationCompletedCount
        result = 31 * result + notificationUncompletedCount
        return result
    }

    override fun toString(): String {
        return "TasksTabItem(id=$id, filterModel=$filterModel, title=$title, subtitle=$subtitle, spaceId=$spaceId, reservationSpaces=$reservationSpaces, groupBy=$groupBy, groupByParam=$groupByParam, groupByRangeFrom=$groupByRangeFrom, groupByRangeTo=$groupByRangeTo, notificationCount=$notificationCount, notificationCompletedCount=$notificationCompletedCount, notificationUncompletedCount=$notificationUncompletedCount)"
    }


    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android looks up to
     * rebuild Parcelable objects.
     */
    companion object CREATOR : Parcelable.Creator<TasksTabItem> {
        override fun createFromParcel(parcel: Parcel): TasksTabItem {
            return TasksTabItem(parcel)
        }

        /**
         * Creates an array of the requested size with every slot null; the Parcel framework fills
         * it.
         */
        override fun newArray(size: Int): Array<TasksTabItem?> {
            return arrayOfNulls(size)
        }
    }

}
