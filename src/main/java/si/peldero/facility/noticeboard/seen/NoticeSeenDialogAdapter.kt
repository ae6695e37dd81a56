/*
 * Builds and refreshes a two-group list of a notice's recipients, split into pending and seen by
 * whether each recipient's seen value is null. initMessageItems creates both groups from an Event,
 * and updateMessageItems walks the existing groups and recomputes each one's recipient ids from a
 * newer Event. Both run through launchOnMain and return its Job.
 */
package si.peldero.facility.noticeboard.seen

import android.content.Context
import android.view.View
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import si.peldero.common.models.Event
import si.peldero.common.models.FlexUser
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

class NoticeSeenDialogAdapter : FlexListAdapter<NoticeSeenDataItem, NoticeSeenViewHolder>() {

    override fun getViewHolder(view: View, layoutRes: Int): NoticeSeenViewHolder {
        return NoticeSeenViewHolder(view)
    }

    @LayoutRes
    override fun getLayoutRes(viewType: Int): Int {
        return R.layout.messages_seen_item_layout
    }

    /**
     * Boolean ordering puts false before true, so the pending group (seen = false) sorts ahead of
     * the seen group.
     */
    override val sortComparator: Comparator<NoticeSeenDataItem> = compareBy { it.seen }

    override val filterPredicate: ((NoticeSeenDataItem) -> Boolean)? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val userId = sharedPreferences.getUserId()
        val languageId = sharedPreferences.getLanguageId()
    }

    fun initMessageItems(context: Context, event: Event, userList: List<FlexUser>): Job = launchOnMain {
        initItems {
            mutableListOf<NoticeSeenDataItem>().apply {
                // Recipient keys are strings, and any key that does not parse as a Long is
                // dropped, so {"12": unseen, "x": unseen} yields [12].
                val pendingIds: List<Long>? =
                        event.recipients.filter { it.value.seen == null }
                            .keys.mapNotNull { it.toLongOrNull() }
                // An empty id list is passed on as null rather than as an empty list, and the seen
                // group below follows the same rule.
                add(NoticeSeenDataItem.newItem(context, false, R.string.generic_pending, userList, pendingIds?.ifEmpty { null }))

                val seenIds = event.recipients.filter { it.value.seen != null }
                    .keys.mapNotNull { it.toLongOrNull() }
                add(NoticeSeenDataItem.newItem(context, true, R.string.generic_seen, userList, seenIds.ifEmpty { null }))
            }
        }
    }

    fun updateMessageItems(
        context: Context,
        event: Event?,
        userList: List<FlexUser>,
    ): Job = launchOnMain {

        // Each existing group is matched to recipients by its own seen flag, so if event is null
        // every group gets null ids.
        getDataList(dispatcher = this@NoticeSeenDialogAdapter.dispatcher) { dataList ->
            dataList.forEach { dataItem ->
                updateItem(dataItem.identifier, false) { item ->
                    // Recipients whose seen state matches this group (seen / pending)
                    val recipientIds = event?.recipients
                        ?.filter { (_, recipient) -> (recipient.seen != null) == dataItem.seen }
                        ?.keys
                        ?.mapNotNull { it.toLongOrNull() }

                    item?.updateItem(
                        context, userList, recipientIds?.ifEmpty { null }
                    )
                }
            }
            // Runs once after all groups are updated, not once per item.
            notifyDataChanged()
        }
    }

}
