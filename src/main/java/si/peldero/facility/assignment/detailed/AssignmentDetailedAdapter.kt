/*
 * Builds and maintains the row list for an assignment's detail screen, including its header,
 * state, message, on-hold, guests, consumption, sub-assignment, media, document, timeline and
 * comment sections. Each row is a sortable item whose view type selects a layout and view holder
 * and whose sort order places it in the list. onAttachedToRecyclerView caches texts, language id,
 * locale and margin; these must be set before initDataItems builds the whole list. The update
 * methods then patch single rows on dispatcher and notify on Dispatchers.Main. getFilteredList
 * hides the headers and footers of empty sections and collapses long timelines.
 */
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentCodes
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Reservation
import si.peldero.common.models.Space
import si.peldero.common.models.UserFile
import si.peldero.common.models.common.AddonType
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
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedCommentAddNewItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedCommentAddNewViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedCommentItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedCommentViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionEditItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionEditViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionTotalItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionTotalViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedHeaderItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedHeaderViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedMessageItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedMessageViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedOnHoldItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedOnHoldViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedReservationsItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedReservationsViewHolder
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedStateItem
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

/**
 * getViewHolder passes each callback into the view holder that needs it. getFileRequestData and
 * removeUploadedFiles are instead called while attachment items are built, so their results decide
 * which media rows exist.
 */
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
        /**
         * This is how many timeline rows filterTimelineItems keeps while the show-more item is not
         * set to show all. With 5 timeline rows, the 4th and 5th are hidden.
         */
        private const val TIMELINE_ITEM_MAX_COUNT = 3
    }

    /**
     * Items are ordered by sortOrder ascending. Ties are broken by the type's key (title,
     * assignment id or created), then by a descending key (quantity or created).
     */
    override val sortComparator: Comparator<AbstractSortableItem<Int>> =
        AssignmentDetailedThenByDescendingComparator(
            AssignmentDetailedThenByComparator(AssignmentDetailedSortOrderComparator<Int>())
        )

    /**
     * Hides the on-hold, guests and edit-consumption rows while they have nothing to show.
     * Section filtering is done in getFilteredList.
     */
    override val filterPredicate: (AbstractSortableItem<Int>) -> Boolean = AssignmentDetailedFilterPredicate

    /**
     * This margin is handed to holders of view types 12, 13 and 14 when they are created. It stays
     * 0 until onAttachedToRecyclerView sets it.
     */
    private var itemMargin = 0
    /**
     * This is the hint text given to the add-comment holder. Being lateinit, it must be set by
     * onAttachedToRecyclerView before a view type 18 holder is created, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var enterCommentText: String
    /**
     * These lateinit values are filled in onAttachedToRecyclerView and read while items are built
     * or updated. So initDataItems and the update methods must run after the adapter is attached.
     */
    internal lateinit var unknownText: String
    internal lateinit var unknownGuest: String
    /**
     * This language id is read from shared preferences and passed to header, message,
     * sub-assignment, timeline and comment items.
     */
    internal lateinit var languageId: String
    /**
     * This date locale comes from getDateLocale and is passed to consumption and comment items.
     */
    internal lateinit var locale: Locale

    /**
     * Builds the body of the consumption section: one row per addon item and per custom addon
     * value (view type 8, sort order 6), plus one total row (view type 9, sort order 7). Sorting
     * by sortComparator puts the total after them. A null model yields an empty list, which is why
     * filterConsumptionItems can use the presence of a total row to tell whether there is a model.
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
            // customAddonItems is a map; only its values become rows.
            list.addAll(model.consumption.customAddonItems.map {
                AssignmentDetailedConsumptionItem.CustomAddon.new(context, it.value, locale, 8, 6)
            })
            list.add(AssignmentDetailedConsumptionTotalItem.newItem(context, model, locale, 9, 7))
            list.sortWith(sortComparator)
            list
        } else {
            emptyList()
        }
    }

    /**
     * Maps each view type to its layout, using the same numbers passed to newItem when items are
     * built. Type 2 has no entry, so it throws NotImplementedError like any other unlisted value.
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

    /**
     * The cast is unchecked because each holder is declared for its own item subtype. It only
     * holds while every item of a view type is an item that holder binds; for example, view type 8
     * serves both addon and custom addon rows.
     */
    @Suppress("UNCHECKED_CAST")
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
        // itemMargin and sharedPreferences are read at creation, so a holder keeps the margin
        // value it got then.
        12 -> {
            AssignmentDetailedAttachmentRemoteViewHolder(
                view,
                onItemAttachmentClickListener,
                itemMargin = itemMargin,
                sharedPreferences = sharedPreferences
            )
        }
        13 -> {
            // onItemAttachmentSubscribe takes a Uri and a callback receiving FileRequestData, and
            // returns a Disposable. The retry and remove callbacks also receive FileRequestData.
            AssignmentDetailedAttachmentLocalViewHolder(
                view,
                onItemAttachmentSubscribe,
                onItemAttachmentRetryUpload,
                onItemAttachmentRemoveUpload,
                onItemAttachmentClickListener,
                itemMargin = itemMargin,
                sharedPreferences = sharedPreferences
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
        // enterCommentText must already be set here; it is assigned in onAttachedToRecyclerView.
        18 -> AssignmentDetailedCommentAddNewViewHolder(view, enterCommentText, onAddNewCommentListener)
        else -> throw NotImplementedError()
    } as ViewHolder<AbstractSortableItem<Int>>

    /**
     * Caches the translated texts, language id, date locale and attachment margin from the
     * RecyclerView's context. RecyclerView calls this when the adapter is set, before it creates
     * view holders, so getViewHolder finds the lateinit fields filled. buildDataItems reads them
     * as well.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        languageId = sharedPreferences.getLanguageId()
        unknownText = TranslationUtil.getString(recyclerView.context, R.string.unknown)
        unknownGuest = TranslationUtil.getString(recyclerView.context, R.string.user_unknown)
        enterCommentText = TranslationUtil.getString(recyclerView.context, R.string.enter_comment)
        locale = recyclerView.context.getDateLocale()
        itemMargin = recyclerView.context.dip(5)
    }

    /**
     * Applies the base filter, then removes the headers and footers of empty sections and trims
     * the timeline. Each step works on the previous step's output. Only filterTimelineItems also
     * gets the unfiltered dataList, from which it reads the show-more state.
     */
    override fun getFilteredList(
        charSequence: CharSequence?,
        dataList: List<AbstractSortableItem<Int>>
    ): List<AbstractSortableItem<Int>> {
        return super.getFilteredList(charSequence, dataList)
            .filterConsumptionItems()
            .filterSubAssignmentItems()
            .filterAttachmentItems()
            .filterDocumentItems()
            .filterTimelineItems(dataList)
    }

    /**
     * The consumption section has a header (id 0) but no footer, so only the header is removed. A
     * total row exists only when getConsumptionsItems got a model, so no total row means no model.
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

    /**
     * When there are no sub-assignment rows, the header and footer with id 1 go. Since the header
     * carries the done/total count, an empty list's "0/0" header disappears too.
     */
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
     * Only local and remote rows count as content. Placeholders from attachmentRow only ever sit
     * next to real items, because chunked never yields an empty row.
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

    /**
     * Works the same way as the media check, for document rows and the header and footer with id
     * 3.
     */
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
     * With no timeline rows, the header and footer (id 4) and the show-more row all go. With 1 to
     * 3 rows, only the show-more row goes. With more rows, for example 5 while collapsed,
     * timeline.subList(3, 5) is removed, so the first three in this list's order stay; when
     * showAll is true, all five stay.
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
                // The show-more item is looked up in the unfiltered dataList, so its state is read
                // even if an earlier filter step removed it.
                val showMore = dataList.filterIsInstance<AssignmentDetailedTimelineShowMoreItem>().firstOrNull()
                if (showMore?.getShowAll() == true) {
                    this
                } else {
                    // minus drops every element equal to one in the sublist, so every timeline row
                    // after the third leaves the result.
                    minus(timeline.subList(TIMELINE_ITEM_MAX_COUNT, timeline.size))
                }
            } else {
                filterNot { it is AssignmentDetailedTimelineShowMoreItem }
            }
        }
    }

    /**
     * Loads the whole list once (initItems ignores later calls while the list has items), built
     * by buildDataItems with every section. This runs on the main thread, while the update
     * methods use dispatcher.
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
        // The item list is built by the loader, which reads the captured data
        initItems(bundle) {
            // buildDataItems reads languageId, locale, unknownText and unknownGuest, which
            // onAttachedToRecyclerView must already have set.
            buildDataItems(context, assignment, space, model, users, assignmentCodes, reservationMap, subAssignments, spaceMap)
        }
    }

    /**
     * Builds every row of the list. The last two ints of each newItem are the view type and sort
     * order, and sortComparator orders by sort order: 0 to 4 for the top rows, 5 to 8 consumption,
     * 9 to 11 sub-assignments, 12 to 14 media, 15 to 17 documents, 18 to 21 timeline and 22 to 25
     * comments. Headers and footers are added even for empty sections. getFilteredList hides those
     * of the consumption, sub-assignment, media, document and timeline sections, while the
     * comments header and footer stay.
     */
    private fun buildDataItems(
        context: Context,
        assignment: Assignment,
        space: Space?,
        consumptionModel: AssignmentConsumption.Model?,
        users: List<FlexUser>,
        assignmentCodes: List<AssignmentCodes>,
        reservationMap: Map<String, Reservation>,
        subAssignments: List<Assignment>,
        spaceMap: Map<Long, Space>
    ): List<AbstractSortableItem<Int>> {
        return ArrayList<AbstractSortableItem<Int>>().also { result ->
            var consumption: AssignmentConsumption? = null
            if (consumptionModel != null) {
                consumption = consumptionModel.consumption
            }
            result
                .add(
                    AssignmentDetailedHeaderItem
                        .newItem(
                            context,
                            assignment, space, consumption, users, sharedPreferences,
                            languageId, 3, 0
                        )
                )

            result
                .add(
                    AssignmentDetailedStateItem
                        .newItem(context, assignment, space, 4, 1)
                )

            result
                .add(
                    AssignmentDetailedMessageItem
                        .newItem(context, assignment, assignmentCodes, languageId, unknownText, 5, 2)
                )

            result
                .add(
                    AssignmentDetailedOnHoldItem
                        .newItem(context, assignment, 6, 3)
                )

            // The guests row gets the reservation map's values only; the keys are not used.
            result
                .add(
                    AssignmentDetailedReservationsItem
                        .newItem(context, reservationMap.values.toList(), unknownGuest, 7, 4)
                )

            result
                .apply {
                    // Adds the sub-assignment header (id 1, sort order 9) followed by its rows at
                    // sort order 10.
                    addAll(getSubAssignmentItems(context, subAssignments, assignmentCodes, spaceMap, users))
                }

            // This footer closes the sub-assignment section; its sort order 11 follows the rows at
            // 10.
            result
                .add(
                    ListFooterItem
                        .newItem(1, 1, 11)
                )

            // The consumption header's title and icon come from the addon type. It falls back to
            // MAINTENANCE_PARTS when there is no model or no type, and updateAssignmentConsumption
            // uses the same fallback.
            val addonType = consumptionModel?.consumption?.getAddonType() ?: AddonType.MAINTENANCE_PARTS
            result
                .add(
                    ListHeaderItem
                        .newItem(
                            context,
                            addonType.titleResId, addonType.iconResId,
                            headerId = 0, sortOrder = 5
                        )
                )

            result
                .apply {
                    // This is empty without a model, which leaves header 0 with no total row, so
                    // filterConsumptionItems hides it.
                    addAll(getConsumptionsItems(context, consumptionModel))
                }

            // The edit row is added even without a model; filterPredicate decides whether it
            // shows.
            result
                .add(
                    AssignmentDetailedConsumptionEditItem
                        .newItem(context, assignment, consumptionModel, 10, 8)
                )

            result
                .add(
                    ListHeaderItem
                        .newItem(context, R.string.media, headerId = 2, sortOrder = 12)
                )

            result
                .apply {
                    // Media rows arrive already padded to multiples of three.
                    addAll(getAttachmentItems(assignment))
                }

            result
                .add(
                    ListFooterItem
                        .newItem(2, 1, 14)
                )

            result
                .add(
                    ListHeaderItem
                        .newItem(context, R.string.generic_attachments, headerId = 3, sortOrder = 15)
                )

            result
                .apply {
                    addAll(getDocumentItems(context, assignment))
                }

            result.add(
                ListFooterItem
                    .newItem(3, 1, 17)
            )

            result
                .add(
                    ListHeaderItem
                        .newItem(context, R.string.timeline, headerId = 4, sortOrder = 18)
                )

            // Adds one row per timeline entry in the assignment's order, all with view type 15 and
            // sort order 19.
            assignment
                .timeline
                .forEach { timeline ->
                    result.add(AssignmentDetailedTimelineItem.newItem(context, timeline, languageId, 15, 19))
                }

            // The show-more row starts collapsed (false), so only TIMELINE_ITEM_MAX_COUNT timeline
            // rows pass the filter until toggleTimeline flips it.
            result
                .add(AssignmentDetailedTimelineShowMoreItem.newItem(context, false, 16, 20))

            result
                .add(
                    ListFooterItem
                        .newItem(4, 1, 21)
                )

            result
                .add(
                    ListHeaderItem
                        .newItem(context, R.string.comments, headerId = 5, sortOrder = 22)
                )
            assignment
                .comments
                .forEach { comment ->
                    result.add(
                        AssignmentDetailedCommentItem
                            .newItem(context, comment, users, languageId, locale, 17, 23)
                    )
                }

            // The add-comment row sits after all comments (23) and before the footer (25).
            result
                .add(AssignmentDetailedCommentAddNewItem.newItem(context, assignment, 18, 24))

            result
                .add(
                    ListFooterItem
                        .newItem(5, 1, 25)
                )
        }
    }

    /**
     * Each update runs only when its change flag is set, and the space update always comes
     * before the reservations update. The adapter is notified once on Dispatchers.Main after
     * both, also when neither change flag is set.
     */
    fun updateSpaceAndReservations(
        context: Context,
        assignment: Assignment,
        space: Space?,
        reservations: List<Reservation>,
        users: List<FlexUser>,
        dataChanges: DataChanges
    ): Job = launchOn(dispatcher) {
        if (dataChanges.hasChange(Assignment.CHANGE_SPACE)) {
            // Only the header item is rebuilt with the new space and users. Shared preferences
            // and language id are read from the adapter on each call.
            updateItem({ it is AssignmentDetailedHeaderItem }, false) { item ->
                (item as? AssignmentDetailedHeaderItem)?.updateSpace(
                    context,
                    assignment,
                    space,
                    users,
                    sharedPreferences,
                    languageId,
                )
            }
        }
        if (dataChanges.hasChange(Assignment.CHANGE_RESERVATIONS)) {
            // An item that is not a reservations item is replaced by a new one.
            setItem({ it is AssignmentDetailedReservationsItem }, false) { item ->
                (item as? AssignmentDetailedReservationsItem)?.updateItem(context, reservations, unknownGuest)
                    ?: AssignmentDetailedReservationsItem.newItem(context, reservations, unknownGuest, 7, 4)
            }
        }
        notifyDataChanged(Dispatchers.Main)
    }

    /**
     * Starts the suspend overload on dispatcher; only the argument order differs.
     */
    fun updateAssignmentConsumption(
        context: Context,
        assignment: Assignment,
        model: AssignmentConsumption.Model?
    ): Job = launchOn(dispatcher) {
        updateAssignmentConsumption(model, context, assignment)
    }

    /**
     * Refreshes every row tied to consumption: the header item gets only the new consumption, the
     * section header (id 0) gets the title and icon, the consumption and total rows are replaced,
     * and the edit row is refreshed. It notifies once at the end. getDataList hands over as
     * keepItems the current consumption and total rows, and replaceDataItems maps the new rows
     * onto them by index.
     */
    suspend fun updateAssignmentConsumption(
        consumptionModel: AssignmentConsumption.Model?,
        context: Context,
        assignment: Assignment,
    ) {
        getDataList({
            it is AssignmentDetailedConsumptionItem || it is AssignmentDetailedConsumptionTotalItem
        }, dispatcher) { keepItems ->
            updateItem({ it is AssignmentDetailedHeaderItem }, false, updater = {
                (it as? AssignmentDetailedHeaderItem)?.updateConsumption(consumptionModel?.consumption)
            })
            val symbol = consumptionModel?.consumption?.getAddonType() ?: AddonType.MAINTENANCE_PARTS
            // The header with headerId 0 marks the consumption section. It is created if missing.
            setItem({ it is ListHeaderItem && it.headerId == 0 }, false, updater = {
                (it as? ListHeaderItem)?.updateItem(context,
                    symbol.titleResId,
                    symbol.iconResId) ?: ListHeaderItem.newItem(context,
                    symbol.titleResId,
                    symbol.iconResId,
                    headerId = 0,
                    sortOrder = 5
                )
            })
            // Example, with kept rows [addon A, addon B, total] in the order getDataList gives and
            // new rows [addon A', total']. Index 0 puts A' in A's place and index 1 puts total' in
            // B's place, each taking over the replaced identifier. The old total is then removed,
            // because three kept rows exceed two new ones.
            replaceDataItems(keepItems,
                getConsumptionsItems(context, consumptionModel)
            )
            // As with the section header, a new edit row (view type 10, sort order 8) is made when
            // no row of its type is found.
            setItem({ it is AssignmentDetailedConsumptionEditItem }, false, updater = {
                (it as? AssignmentDetailedConsumptionEditItem)?.updateItem(context,
                    assignment,
                    consumptionModel) ?: AssignmentDetailedConsumptionEditItem.newItem(context,
                    assignment,
                    consumptionModel,
                    10,
                    8
                )
            })
            notifyDataChanged(Dispatchers.Main)
        }
    }

    /**
     * Maps new rows onto kept rows by index: the row equal to keepItems[index] is replaced, and
     * the new row takes over its identifier. Past the end of keepItems the predicate compares with
     * null; the new row then keeps its own identifier when setItem hands over no item.
     */
    private suspend fun replaceDataItems(
        keepItems: List<AbstractSortableItem<Int>>,
        updatedDataItems: List<AbstractSortableItem<Int>>,
        replace: Boolean = false,
    ) {
        updatedDataItems.forEachIndexed { index, updatedDataItem ->
            setItem({ it == keepItems.getOrNull(index) }, replace, updater = { item ->
                // Reuse the identifier of the item being replaced
                if (item != null) updatedDataItem.identifier = item.identifier
                updatedDataItem
            })
        }
        // Kept rows beyond the new count are removed. An empty new list leaves them in place.
        if (updatedDataItems.isNotEmpty() && keepItems.size > updatedDataItems.size) {
            // subList covers the kept rows from index updatedDataItems.size on; for example, 4
            // kept and 2 new removes the 3rd and 4th kept rows.
            keepItems.subList(updatedDataItems.size, keepItems.size).forEach {
                removeItem(it.identifier, replace)
            }
        }
    }

    /**
     * Items are found by file name, so an entry whose file name differs from the new user file
     * will not be matched; then a new document item is added.
     */
    fun updateDocument(context: Context, userFile: UserFile): Job = launchOn(dispatcher) {
        // A new document row gets view type 14, sort order 16 and both row-edge flags false. It is
        // not passed through attachmentRow, so no placeholders are added with it.
        setItem({ it is AssignmentDetailedAttachmentItem.Document && it.userFile.fileName == userFile.fileName }) { item ->
            (item as? AssignmentDetailedAttachmentItem.Document)?.update(context, userFile)
                ?: AssignmentDetailedAttachmentItem.Document.new(context, userFile, false, false, 14, 16)
        }
    }

    /**
     * Rebuilds only the sections whose change flags are set in dataChanges; all other rows stay
     * as they are. Existing rows are refreshed in place, missing ones are built anew.
     */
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
        val changes = dataChanges
        // items is the list that getDataList hands over. The sub-assignment and attachment updates
        // pick their old rows from it, while the other blocks find rows through setItem
        // predicates.
        getDataList(dispatcher = dispatcher) { items ->

            if (changes.hasChange(Assignment.CHANGE_PRIORITY) ||
                changes.hasChange(Assignment.CHANGE_FACILITY) ||
                changes.hasChange(Assignment.CHANGE_CUSTOM_SPACE) ||
                changes.hasChange(Assignment.CHANGE_DUE_DATE) ||
                changes.hasChange(Assignment.CHANGE_FUTURE_DATE) ||
                changes.hasChange(Assignment.CHANGE_REPEATING) ||
                changes.hasChange(Assignment.CHANGE_ON_HOLD_DATE) ||
                changes.hasChange(Assignment.CHANGE_ON_HOLD_MESSAGE) ||
                changes.hasChange(Assignment.CHANGE_CREATED_BY) ||
                changes.hasChange(Assignment.CHANGE_CREATED_DATE) ||
                changes.hasChange(Assignment.CHANGE_COMPLETED_BY) ||
                changes.hasChange(Assignment.CHANGE_COMPLETED_DATE) ||
                changes.hasChange(Assignment.CHANGE_ASSIGNED_BY) ||
                changes.hasChange(Assignment.CHANGE_ASSIGNED_DATE) ||
                changes.hasChange(Assignment.CHANGE_ARCHIVED_BY) ||
                changes.hasChange(Assignment.CHANGE_ARCHIVED_DATE) ||
                changes.hasChange(Assignment.CHANGE_ASSIGNEES) ||
                changes.hasChange(Assignment.CHANGE_USER_FILES) ||
                changes.hasChange(Assignment.CHANGE_TAGS)
            ) {
                setItem({ it is AssignmentDetailedHeaderItem }, false) { item ->
                    // A header item is passed to updateItem. Any other item falls back to newItem
                    // with the same inputs plus the view type 3 and sort order 0.
                    (item as? AssignmentDetailedHeaderItem)?.updateItem(
                        context, assignment, space, consumption, users, sharedPreferences, languageId
                    ) ?: AssignmentDetailedHeaderItem.newItem(
                        context, assignment, space, consumption, users, sharedPreferences, languageId, 3, 0
                    )
                }
            }

            // CHANGE_ASSIGNEES, CHANGE_TAGS and CHANGE_ON_HOLD_DATE also trigger other blocks, so
            // one change can refresh several rows.
            if (changes.hasChange(Assignment.CHANGE_STATE) ||
                changes.hasChange(Assignment.CHANGE_STATE_BY) ||
                changes.hasChange(Assignment.CHANGE_ASSIGNEES) ||
                changes.hasChange(Assignment.CHANGE_TAGS) ||
                changes.hasChange(Assignment.CHANGE_ON_HOLD_DATE)
            ) {
                // Refresh the existing state item, otherwise build a new one.
                setItem({ it is AssignmentDetailedStateItem }, false) { item ->
                    (item as? AssignmentDetailedStateItem)?.updateItem(context, assignment, space)
                        ?: AssignmentDetailedStateItem.newItem(context, assignment, space, 4, 1)
                }
            }

            if (changes.hasChange(Assignment.CHANGE_MESSAGE) ||
                changes.hasChange(Assignment.CHANGE_CODE) ||
                changes.hasChange(Assignment.CHANGE_ADDITIONAL_DATA)
            ) {
                // The language id and unknown text are read from the adapter on each call.
                setItem({ it is AssignmentDetailedMessageItem }, false) { item ->
                    (item as? AssignmentDetailedMessageItem)?.updateItem(context, assignment, assignmentCodes, languageId, unknownText)
                        ?: AssignmentDetailedMessageItem.newItem(context, assignment, assignmentCodes, languageId, unknownText, 5, 2)
                }
            }

            // On-hold date also appears in the header and state checks above, so a date change
            // refreshes all three rows.
            if (changes.hasChange(Assignment.CHANGE_ON_HOLD_DATE) ||
                changes.hasChange(Assignment.CHANGE_ON_HOLD_MESSAGE)
            ) {
                setItem({ it is AssignmentDetailedOnHoldItem }, false) { item ->
                    (item as? AssignmentDetailedOnHoldItem)?.updateItem(context, assignment)
                        ?: AssignmentDetailedOnHoldItem.newItem(context, assignment, 6, 3)
                }
            }

            // The old rows are header id 1 plus every sub-assignment row, and the new list from
            // getSubAssignmentItems starts with its header. When the old rows also come
            // header-first, old [header, A, B, C] and new [header', A', B'] set three rows and
            // remove C.
            if (changes.hasChange(Assignment.CHANGE_SUB_ASSIGNMENTS)) {
                updateDataItems(
                    items.filter { item ->
                        (item is ListHeaderItem && item.headerId == 1) ||
                                item is AssignmentDetailedSubAssignmentItem
                    },
                    getSubAssignmentItems(context, subAssignments, assignmentCodes, spaceMap, users)
                )
            }

            // The old media rows include placeholders with view type 12, the same type
            // getAttachmentItems pads with. So padding from the previous build is replaced or
            // removed along with the real rows.
            if (changes.hasChange(Assignment.CHANGE_USER_FILES)) {
                updateDataItems(
                    items.filter { item ->
                        item is AssignmentDetailedAttachmentItem.Local ||
                                item is AssignmentDetailedAttachmentItem.Remote ||
                                (item is AssignmentDetailedAttachmentItem.Dummy && item.viewType == 12)
                    },
                    getAttachmentItems(assignment)
                )

                // Documents are refreshed together with the user files
                updateDataItems(
                    items.filter { item ->
                        item is AssignmentDetailedAttachmentItem.Document ||
                                (item is AssignmentDetailedAttachmentItem.Dummy && item.viewType == 14)
                    },
                    getDocumentItems(context, assignment)
                )
            }

            // Entries are matched by timeline id. An unmatched entry is added as a new row with
            // view type 15 and sort order 19.
            if (changes.hasChange(Assignment.CHANGE_TIMELINE)) {
                assignment.timeline.forEach { timeline ->
                    setItem({ it is AssignmentDetailedTimelineItem && it.id == timeline.id }, false) { item ->
                        (item as? AssignmentDetailedTimelineItem)?.updateItem(context, timeline, languageId)
                            ?: AssignmentDetailedTimelineItem.newItem(context, timeline, languageId, 15, 19)
                    }
                }
            }

            if (changes.hasChange(Assignment.CHANGE_COMMENTS)) {
                // As with the timeline, only comments still in assignment.comments are set. Comment
                // items match on fireId alone.
                assignment.comments.forEach { comment ->
                    setItem({ it is AssignmentDetailedCommentItem && it.fireId == comment.fireId }, false) { item ->
                        (item as? AssignmentDetailedCommentItem)?.updateItem(context, comment, users, languageId, locale)
                            ?: AssignmentDetailedCommentItem.newItem(context, comment, users, languageId, locale, 17, 23)
                    }
                }
            }

            // The add-comment row is rebuilt on every call, whatever the change flags are.
            setItem({ it is AssignmentDetailedCommentAddNewItem }, false) { item ->
                (item as? AssignmentDetailedCommentAddNewItem)?.updateItem(context, assignment)
                    ?: AssignmentDetailedCommentAddNewItem.newItem(context, assignment, 18, 24)
            }

            // One notification on the main dispatcher covers all the row changes above.
            notifyDataChanged(Dispatchers.Main)
        }
    }

    /**
     * Flips the show-more item found by identifier, which changes what filterTimelineItems
     * keeps. Any other item type yields a new show-more item built with false.
     */
    fun toggleTimeline(context: Context, identifier: Long): Job = launchOnMain {
        setItem(identifier, true) { item ->
            // A copy is toggled: the list's diff compares it with the shown item, so the row is bound again.
            (item as? AssignmentDetailedTimelineShowMoreItem)?.let { it.copy().updateItem(context, !it.getShowAll()) }
                ?: AssignmentDetailedTimelineShowMoreItem.newItem(context, false, 16, 20)
        }
    }

    /**
     * Builds the sub-assignment header with a done/total count, plus one row per sub-assignment
     * (view type 11, sort order 10). It is sorted so the header, at sort order 9, comes first.
     * Example: 5 sub-assignments with 2 in State.DONE give "2/5"; indexOf("/") is 1, so only "2"
     * is colored. An empty list gives "0/0", with "0" colored.
     */
    private fun getSubAssignmentItems(
        context: Context,
        subAssignments: List<Assignment>,
        assignmentCodes: List<AssignmentCodes>,
        spaceMap: Map<Long, Space>,
        users: List<FlexUser>
    ): List<AbstractSortableItem<Int>> {
        val doneCount = subAssignments.count { it.state == Assignment.State.DONE }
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
                countText = progress,
                showDivider = true,
                headerId = 1,
                viewType = 0,
                sortOrder = 9
            )
        )
        items.addAll(subAssignments.map {
            // spaceMap is keyed by the sub-assignment's id_space; a missing key passes null as the
            // space.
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
        items.sortWith(sortComparator)
        return items
    }

    /**
     * Builds media rows from image and video user files plus pending local uploads, padded into
     * rows of three. Example: 4 remote files and 1 local upload make 5 items, chunked as [3, 2].
     * The second chunk gets one placeholder flagged last, so 6 items return.
     */
    private fun getAttachmentItems(assignment: Assignment): List<AssignmentDetailedAttachmentItem> {
        val mediaFiles = assignment.userFiles.filter {
            it.type == UserFile.Type.IMAGE.type || it.type == UserFile.Type.VIDEO.type
        }
        // Files that removeUploadedFiles returns for mediaFiles are taken out, and only the rest
        // become remote rows.
        val remoteFiles = mediaFiles.minus(removeUploadedFiles(mediaFiles))
        // Local rows come from the FileRequestData for the assignment's documentReferenceId and
        // follow the remote rows in the grid.
        val localItems = getFileRequestData(assignment.documentReferenceId).map {
            AssignmentDetailedAttachmentItem.Local.new(it, false, false, 13, 13)
        }
        // The first and last flags set here count across all remote files; attachmentRow then sets
        // them again per row of three.
        val remoteItems = remoteFiles.mapIndexed { index, file ->
            AssignmentDetailedAttachmentItem.Remote.new(file, index == 0, index == 2, 12, 13)
        }
        // Items are laid out in rows of three
        return (remoteItems + localItems).chunked(3) { attachmentRow(it, 12, 13) }.flatten()
    }

    /**
     * Document rows use view type 14 and sort order 16. A single document gets two placeholders of
     * view type 14, the second flagged last.
     */
    private fun getDocumentItems(context: Context, assignment: Assignment): List<AssignmentDetailedAttachmentItem> {
        return assignment.userFiles
            .filter { it.type == UserFile.Type.DOCUMENT.type }
            .mapIndexed { index, file ->
                AssignmentDetailedAttachmentItem.Document.new(context, file, index == 0, index == 2, 14, 16)
            }
            .chunked(3) { attachmentRow(it, 14, 16) }
            .flatten()
    }

    /**
     * Sets row flags directly on the passed items, not on copies. Index 0 is first in row and
     * index 2 is last. A short row is filled up to three with placeholders of the given view type.
     */
    private fun attachmentRow(
        row: List<AssignmentDetailedAttachmentItem>,
        dummyViewType: Int,
        dummySortOrder: Int
    ): List<AssignmentDetailedAttachmentItem> {
        // Example: a row of one item sets it first and not last, then adds placeholders at sizes 1
        // and 2; only the one added at size 2 is flagged last.
        return ArrayList<AssignmentDetailedAttachmentItem>().also { result ->
            result.addAll(row.mapIndexed { index, item ->
                item.apply {
                    firstInRow = index == 0
                    lastInInRow = index == 2
                }
            })
            // Fill the row of three with placeholders
            for (size in result.size until 3) {
                // Placeholders are never first; the one that lands at index 2 is last.
                result.add(AssignmentDetailedAttachmentItem.Dummy.new(false, size == 2, dummyViewType, dummySortOrder))
            }
        }
    }

    // Replaces existing items position by position, appends extra new items and removes leftover old ones
    private suspend fun updateDataItems(
        oldItems: List<AbstractSortableItem<Int>>,
        newItems: List<AbstractSortableItem<Int>>,
        animate: Boolean = false
    ) {
        // Each new item takes the place of the old row at the same index, found by that row's
        // identifier. Items beyond the old count are added, so 2 old and 4 new set two rows and
        // add two. Unlike replaceDataItems, the new item's identifier is not copied from the old
        // row here.
        newItems.forEachIndexed { index, item ->
            if (index < oldItems.size) {
                setItem(oldItems[index].identifier, animate) { item }
            } else {
                addItem(animate) { item }
            }
        }
        // Example: 5 old and 3 new remove the 4th and 5th old rows.
        if (oldItems.size > newItems.size) {
            oldItems.subList(newItems.size, oldItems.size).forEach {
                removeItem(it.identifier, animate)
            }
        }
    }

}
