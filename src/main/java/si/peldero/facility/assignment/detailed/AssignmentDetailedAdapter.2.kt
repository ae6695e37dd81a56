package si.peldero.facility.assignment.detailed

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.disposables.Disposable
import java.util.Locale
import kotlinx.coroutines.Job
import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentCodes
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Reservation
import si.peldero.common.models.Space
import si.peldero.common.models.UserFile
import si.peldero.common.models.common.DataChanges
import si.peldero.common.models.common.PhotoFile
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedAttachmentDocumentViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedAttachmentItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedAttachmentLocalViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedAttachmentRemoteViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedCommentAddNewViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedCommentViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionEditViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionTotalItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionTotalViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedHeaderViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedMessageViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedOnHoldViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedReservationsItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedReservationsViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedStateViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedSubAssignmentItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedSubAssignmentViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedTimelineItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedTimelineShowMoreItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedTimelineShowMoreViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedTimelineViewHolder
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.impl.ListFooterItem
import si.peldero.facility.common.list.impl.ListFooterViewHolder
import si.peldero.facility.common.list.impl.ListHeaderItem
import si.peldero.facility.common.list.impl.ListHeaderViewHolder
import si.peldero.facility.util.dip
import si.peldero.facility.util.getDateLocale
import si.peldero.network.upload.FileRequestData

class AssignmentDetailedAdapter(
    private val onItemStateListener: (String) -> Unit,
    private val onItemReleaseHoldListener: (AbstractSortableItem<Int>) -> Unit,
    private val onItemSubAssignmentClickListener: (String, AssignmentType) -> Unit,
    private val onItemEditConsumptionListener: (AbstractSortableItem<Int>) -> Unit,
    private val onItemAttachmentClickListener: (PhotoFile) -> Unit,
    private val onItemAttachmentSubscribe: (Uri, (FileRequestData) -> Unit) -> Disposable,
    private val onItemAttachmentRetryUpload: (FileRequestData) -> Unit,
    private val onItemAttachmentRemoveUpload: (FileRequestData) -> Unit,
    private val onItemDocumentClickListener: (UserFile) -> Unit,
    private val onItemDocumentDownloadListener: (UserFile) -> Unit,
    private val getFileRequestData: (String) -> List<FileRequestData>,
    private val removeUploadedFiles: (List<UserFile>) -> List<UserFile>,
    private val onToggleTimelineListener: (AbstractSortableItem<Int>) -> Unit,
    private val onAddNewCommentListener: (String) -> Unit
) : FlexListAdapter<AbstractSortableItem<Int>, FlexListAdapter.ViewHolder<AbstractSortableItem<Int>>>() {

    companion object {
        private const val TIMELINE_ITEM_MAX_COUNT = 3
    }

    /**
     * Items are ordered by sortKey ascending. Ties go to the higher sortPriority first, then to
     * identifier ascending, so the order is stable for equal keys.
     */
    private var sortComparator: Comparator<AbstractSortableItem<Int>> =
        compareBy<AbstractSortableItem<Int>> { it.sortKey }
            .thenByDescending { it.sortPriority }
            .thenBy { it.identifier }

    override fun getSortComparator(): Comparator<AbstractSortableItem<Int>>? {
        return sortComparator
    }

    /**
     * Always true. Section filtering is done in getFilteredList instead.
     */
    private var filterPredicate: (AbstractSortableItem<Int>) -> Boolean = { true }

    override fun getFilterPredicate(): (item: AbstractSortableItem<Int>) -> Boolean {
        return filterPredicate
    }

    private var itemMargin = 0
    private lateinit var enterCommentText: String
    private lateinit var unknownText: String
    private lateinit var unknownGuest: String
    private lateinit var languageId: String
    private lateinit var locale: Locale

    /**
     * A null model yields no items at all, not even the total.
     */
    private fun getConsumptionsItems(
        context: Context,
        model: AssignmentConsumption.Model?
    ): List<AbstractSortableItem<Int>> {
        return if (model != null) {
            val list = mutableListOf<AbstractSortableItem<Int>>()
            list.addAll(model.addonItems.map {
                AssignmentDetailedConsumptionItem.Addon.new(context, it, locale, 8, 6)
            })
            // Custom addons are taken from the map's values, in the map's iteration order, before
            // sorting.
            list.addAll(model.consumption.customAddonItems.map {
                AssignmentDetailedConsumptionItem.CustomAddon.new(context, it.value, locale, 8, 6)
            })
            // The total item uses view type 9. Each addon and custom addon uses view type 8.
            list.add(AssignmentDetailedConsumptionTotalItem.newItem(context, model, locale, 9, 7))
            getSortComparator()?.let { list.sortWith(it) }
            list
        } else {
            emptyList()
        }
    }

    /**
     * Every view type needs a layout here and a holder in getViewHolder. Any type not listed in
     * both throws NotImplementedError.
     */
    override fun getLayoutRes(viewType: Int): Int = when (viewType) {
        0 -> R.layout.item_card_header
        1 -> R.layout.item_card_footer
        3 -> R.layout.assignment_details_header_item
        4 -> R.layout.assignment_details_status_item
        5 -> R.layout.assignment_details_message_item
        6 -> R.layout.assignment_details_on_hold_item
        7 -> R.layout.item_assignment_guests
        8 -> R.layout.item_assignment_consumption
        9 -> R.layout.item_assignment_consumption_total
        10 -> R.layout.add_edit_assignment_consumption_item
        11 -> R.layout.sub_assignment_item
        12 -> R.layout.item_assignment_attachment_remote
        13 -> R.layout.item_assignment_attachment_local
        14 -> R.layout.item_assignment_attachment_document
        15 -> R.layout.item_assignment_timeline
        16 -> R.layout.item_assignment_timeline_more_less
        17 -> R.layout.item_assignment_comment
        18 -> R.layout.item_assignment_comment_add
        else -> throw NotImplementedError()
    }

    override fun getViewHolder(
        view: View,
        viewType: Int
    ): ViewHolder<AbstractSortableItem<Int>> = when (viewType) {
        0 -> ListHeaderViewHolder(view)
        1 -> ListFooterViewHolder(view)
        3 -> AssignmentDetailedHeaderViewHolder(view)
        4 -> AssignmentDetailedStateViewHolder(view, onItemStateListener)
        5 -> AssignmentDetailedMessageViewHolder(view)
        6 -> AssignmentDetailedOnHoldViewHolder(view, onItemReleaseHoldListener)
        7 -> AssignmentDetailedReservationsViewHolder(view)
        8 -> AssignmentDetailedConsumptionViewHolder(view)
        9 -> AssignmentDetailedConsumptionTotalViewHolder(view)
        10 -> AssignmentDetailedConsumptionEditViewHolder(view, onItemEditConsumptionListener)
        11 -> AssignmentDetailedSubAssignmentViewHolder(
            view,
            onItemSubAssignmentClickListener,
            onItemStateListener
        )
        12 -> {
            AssignmentDetailedAttachmentRemoteViewHolder(
                view,
                onItemAttachmentClickListener,
                leftMargin = itemMargin,
                preferences = sharedPreferences
            )
        }
        13 -> {
            AssignmentDetailedAttachmentLocalViewHolder(
                view,
                onItemAttachmentSubscribe,
                onItemAttachmentRetryUpload,
                onItemAttachmentRemoveUpload,
                onItemAttachmentClickListener,
                leftMargin = itemMargin,
                preferences = sharedPreferences
            )
        }
        14 -> AssignmentDetailedAttachmentDocumentViewHolder(
            view,
            onItemDocumentClickListener,
            onItemDocumentDownloadListener,
            itemMargin
        )
        15 -> AssignmentDetailedTimelineViewHolder(view)
        16 -> AssignmentDetailedTimelineShowMoreViewHolder(view, onToggleTimelineListener)
        17 -> AssignmentDetailedCommentViewHolder(view)
        // The prompt text is captured when the holder is created, so attach must have happened
        // first.
        18 -> AssignmentDetailedCommentAddNewViewHolder(view, enterCommentText, onAddNewCommentListener)
        else -> throw NotImplementedError()
    }

    /**
     * The lateinit texts, languageId and locale are only set here. Building consumption or
     * sub-assignment items, or creating the add-comment holder, before attach throws
     * UninitializedPropertyAccessException. itemMargin stays 0 until attach.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        languageId = getLanguageId(sharedPreferences)
        unknownText = TranslationUtil.getString(recyclerView.context, R.string.unknown)
        unknownGuest = TranslationUtil.getString(recyclerView.context, R.string.user_unknown)
        enterCommentText = TranslationUtil.getString(recyclerView.context, R.string.enter_comment)
        locale = recyclerView.context.getDateLocale()
        // 5 dp is converted to pixels and used as the left margin of every attachment and document
        // holder.
        itemMargin = recyclerView.context.dip(5)
    }

    override fun getFilteredList(
        charSequence: CharSequence?,
        dataList: List<AbstractSortableItem<Int>>
    ): List<AbstractSortableItem<Int>> {
        // The base filter runs first. Each section step then removes the header and footer of a
        // section that has no content items, so a section never shows only its frame.
        return super.getFilteredList(charSequence, dataList)
            .filterConsumptionItems()
            .filterSubAssignmentItems()
            .filterAttachmentItems()
            .filterDocumentItems()
            .filterTimelineItems(dataList)
    }

    /**
     * A total item is added whenever the consumption model is non-null. Its absence therefore
     * means there is no consumption data, and the consumption header (headerId 0) is hidden.
     */
    private fun List<AbstractSortableItem<Int>>.filterConsumptionItems(): List<AbstractSortableItem<Int>> {
        return if (any { it is AssignmentDetailedConsumptionTotalItem }) {
            this
        } else {
            val headerChecker: (AbstractSortableItem<Int>) -> Boolean = {
                it is ListHeaderItem && it.headerId == 0
            }
            filterNot(headerChecker)
        }
    }

    private fun List<AbstractSortableItem<Int>>.filterSubAssignmentItems(): List<AbstractSortableItem<Int>> {
        return if (any { it is AssignmentDetailedSubAssignmentItem }) {
            this
        } else {
            val checker: (AbstractSortableItem<Int>) -> Boolean = {
                (it is ListHeaderItem && it.headerId == 1) ||
                        (it is ListFooterItem && it.footerId == 1)
            }
            filterNot(checker)
        }
    }

    /**
     * Only local and remote media count here. Documents have their own section (id 3), so they
     * don't keep the attachment header (id 2) visible.
     */
    private fun List<AbstractSortableItem<Int>>.filterAttachmentItems(): List<AbstractSortableItem<Int>> {
        val predicate: (AbstractSortableItem<Int>) -> Boolean = {
            it is AssignmentDetailedAttachmentItem.Local ||
                    it is AssignmentDetailedAttachmentItem.Remote
        }
        return if (any(predicate)) {
            this
        } else {
            val headerChecker: (AbstractSortableItem<Int>) -> Boolean = {
                (it is ListHeaderItem && it.headerId == 2) ||
                        (it is ListFooterItem && it.footerId == 2)
            }
            filterNot(headerChecker)
        }
    }

    private fun List<AbstractSortableItem<Int>>.filterDocumentItems(): List<AbstractSortableItem<Int>> {
        return if (any { it is AssignmentDetailedAttachmentItem.Document }) {
            this
        } else {
            val headerChecker: (AbstractSortableItem<Int>) -> Boolean = {
                (it is ListHeaderItem && it.headerId == 3) ||
                        (it is ListFooterItem && it.footerId == 3)
            }
            filterNot(headerChecker)
        }
    }

    /**
     * Timeline items are capped at TIMELINE_ITEM_MAX_COUNT unless the show-more item has showAll
     * set. With five timeline items and showAll false, the first three are kept and the fourth and
     * fifth are hidden. With no timeline items, the section header, footer and show-more item are
     * dropped. With three or fewer, only the show-more item is dropped.
     */
    private fun List<AbstractSortableItem<Int>>.filterTimelineItems(dataList: List<AbstractSortableItem<Int>>): List<AbstractSortableItem<Int>> {
        val timeline = filterIsInstance<AssignmentDetailedTimelineItem>()
        return if (timeline.isEmpty()) {
            val headerChecker: (AbstractSortableItem<Int>) -> Boolean = {
                (it is ListHeaderItem && it.headerId == 4) ||
                        (it is ListFooterItem && it.footerId == 4) ||
                        it is AssignmentDetailedTimelineShowMoreItem
            }
            filterNot(headerChecker)
        } else {
            if (timeline.size > TIMELINE_ITEM_MAX_COUNT) {
                // The toggle state is read from the unfiltered dataList. If there is no show-more
                // item, the timeline is treated as collapsed.
                val showMore = dataList.filterIsInstance<AssignmentDetailedTimelineShowMoreItem>().firstOrNull()
                if (showMore?.showAll == true) {
                    this
                } else {
                    minus(timeline.subList(TIMELINE_ITEM_MAX_COUNT, timeline.size))
                }
            } else {
                filterNot { it is AssignmentDetailedTimelineShowMoreItem }
            }
        }
    }

    /**
     * Old items are passed as empty, so every built item is appended with addItem and nothing is
     * replaced. This runs on the main thread, while the update methods use dispatcher.
     */
    fun initDataItems(
        context: Context,
        assignment: Assignment,
        space: Space?,
        assignmentCodes: List<AssignmentCodes>,
        subAssignments: List<Assignment>,
        model: AssignmentConsumption.Model?,
        reservationMap: Map<String, Reservation>,
        users: List<FlexUser>,
        spaceMap: Map<Long, Space>,
        bundle: Bundle?
    ): Job = launchOnMain {
        val items = mutableListOf<AbstractSortableItem<Int>>()
        items.addAll(getConsumptionsItems(context, model))
        items.addAll(getSubAssignmentItems(context, subAssignments, assignmentCodes, spaceMap, users))
        items.addAll(getAttachmentItems(assignment))
        items.addAll(getDocumentItems(context, assignment))
        updateDataItems(emptyList(), items)
    }

    fun updateSpaceAndReservations(
        context: Context,
        assignment: Assignment,
        space: Space?,
        reservations: List<Reservation>,
        users: List<FlexUser>,
        dataChanges: DataChanges
    ): Job = launchOn(dispatcher) {
        val item = AssignmentDetailedReservationsItem.newItem(
            context,
            assignment,
            space,
            reservations,
            users,
            unknownGuest,
            locale
        )
        // The item is set by its own identifier, replacing the entry with the same identifier.
        setItem(item.identifier, true) { item }
    }

    /**
     * A null model gives an empty list, so existing consumption items are left as they are rather
     * than cleared.
     */
    fun updateAssignmentConsumption(
        context: Context,
        assignment: Assignment,
        model: AssignmentConsumption.Model?
    ): Job = launchOn(dispatcher) {
        getConsumptionsItems(context, model).forEach { item ->
            setItem(item.identifier, true) { item }
        }
    }

    fun updateDocument(context: Context, userFile: UserFile): Job = launchOn(dispatcher) {
        // The 14 passed here is the document view type, as in getDocumentItems.
        val item = AssignmentDetailedAttachmentItem.Document.new(context, userFile, false, false, 14, 16)
        setItem(item.identifier, true) { item }
    }

    fun updateAssignment(
        context: Context,
        assignment: Assignment,
        space: Space?,
        assignmentCodes: List<AssignmentCodes>,
        consumption: AssignmentConsumption?,
        users: List<FlexUser>,
        subAssignments: List<Assignment>,
        spaceMap: Map<Long, Space>,
        dataChanges: DataChanges
    ): Job = launchOn(dispatcher) {
        // Sub-assignment, attachment and document items are replaced by identifier. Consumption
        // and reservation items are untouched.
        val items = getSubAssignmentItems(context, subAssignments, assignmentCodes, spaceMap, users) +
                getAttachmentItems(assignment) +
                getDocumentItems(context, assignment)
        items.forEach { item ->
            setItem(item.identifier, true) { item }
        }
    }

    /**
     * The identifier must belong to an AssignmentDetailedTimelineShowMoreItem, or the cast throws
     * ClassCastException. Flipping showAll in place changes what filterTimelineItems keeps.
     */
    fun toggleTimeline(context: Context, identifier: Long): Job = launchOnMain {
        setItem(identifier, true) { item ->
            (item as AssignmentDetailedTimelineShowMoreItem).apply { showAll = !showAll }
        }
    }

    private fun getSubAssignmentItems(
        context: Context,
        subAssignments: List<Assignment>,
        assignmentCodes: List<AssignmentCodes>,
        spaceMap: Map<Long, Space>,
        users: List<FlexUser>
    ): List<AbstractSortableItem<Int>> {
        val doneCount = subAssignments.count { it.state == Assignment.State.DONE }
        // For 2 of 5 sub-assignments done this gives "2/5". The span below covers the text before
        // "/", that is "2".
        val progress = SpannableString(String.format("%s/%s", doneCount, subAssignments.size))
        // Highlight the number of finished sub-assignments
        progress.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.teal_green)),
            0,
            progress.indexOf("/"),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val items = mutableListOf<AbstractSortableItem<Int>>()
        items.add(
            ListHeaderItem.newItem(
                context,
                R.string.sub_assignment,
                subtitle = progress,
                showDivider = true,
                headerId = 1,
                viewType = 0,
                sortKey = 9
            )
        )
        items.addAll(subAssignments.map {
            // The 11 passed here matches the sub-assignment view type in getLayoutRes and
            // getViewHolder.
            AssignmentDetailedSubAssignmentItem.newItem(
                context,
                it,
                assignmentCodes,
                spaceMap[it.id_space],
                users,
                languageId,
                unknownText,
                11,
                10
            )
        })
        getSortComparator()?.let { items.sortWith(it) }
        return items
    }

    private fun getAttachmentItems(assignment: Assignment): List<AssignmentDetailedAttachmentItem> {
        val mediaFiles = assignment.userFiles.filter {
            it.type == UserFile.Type.IMAGE.type || it.type == UserFile.Type.VIDEO.type
        }
        // Remote items are the image and video files that are not in the list returned by
        // removeUploadedFiles.
        val remoteFiles = mediaFiles.minus(removeUploadedFiles(mediaFiles))
        // Pending upload requests for this document reference become local items, placed after all
        // remote items.
        val localItems = getFileRequestData(assignment.documentReferenceId).map {
            AssignmentDetailedAttachmentItem.Local.new(it, false, false, 13, 13)
        }
        // Only the remote items at index 0 and index 2 get the true flags.
        val remoteItems = remoteFiles.mapIndexed { index, file ->
            AssignmentDetailedAttachmentItem.Remote.new(file, index == 0, index == 2, 12, 13)
        }
        // Items are laid out in rows of three
        return (remoteItems + localItems).chunked(3) { it.toList() }.flatten()
    }

    private fun getDocumentItems(context: Context, assignment: Assignment): List<AssignmentDetailedAttachmentItem> {
        return assignment.userFiles
            .filter { it.type == UserFile.Type.DOCUMENT.type }
            .mapIndexed { index, file ->
                AssignmentDetailedAttachmentItem.Document.new(context, file, index == 0, index == 2, 14, 16)
            }
            .chunked(3) { it.toList() }
            .flatten()
    }

    // Replaces existing items position by position, appends extra new items and removes leftover old ones
    private suspend fun updateDataItems(
        oldItems: List<AbstractSortableItem<Int>>,
        newItems: List<AbstractSortableItem<Int>>,
        animate: Boolean = false
    ) {
        newItems.forEachIndexed { index, item ->
            if (index < oldItems.size) {
                setItem(oldItems[index].identifier, animate) { item }
            } else {
                addItem(animate) { item }
            }
        }
        // With 3 old and 5 new items, 3 are replaced and 2 are appended. With 5 old and 3 new
        // items, 3 are replaced and the last 2 old ones are removed.
        if (oldItems.size > newItems.size) {
            oldItems.subList(newItems.size, oldItems.size).forEach {
                removeItem(it.identifier, animate)
            }
        }
    }

}
