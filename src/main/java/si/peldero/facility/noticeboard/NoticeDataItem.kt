/*
 * Builds and refreshes the display state of one noticeboard row from an Event and the known users.
 * newItem creates an item keyed by the event's document reference and id, then fills every other
 * field through the Event-based updateItem. The item-based updateItem copies all mutable fields
 * from another item in place, so the row keeps its identity. updateTime recomputes only the
 * relative-time text and reports whether it changed.
 */
package si.peldero.facility.noticeboard

import android.content.Context
import com.google.firebase.Timestamp
import si.peldero.common.models.Event
import si.peldero.common.models.FlexUser
import si.peldero.common.utils.FormatUtils
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.getFullName

data class NoticeDataItem(
        val documentReferenceId: String,
        var id: Long,
        var senderInitials: String? = null,
        var isUserSender: Boolean = false,
        var senderText: String? = null,
        var messageText: String? = null,
        var ellipsizeText: Boolean = true,
        var showMoreText: String? = null,
        var isSeen: Boolean = false,
        var seenCountText: String? = null,
        var seenBtnText: String? = null,
        var created: Timestamp = Timestamp.now(),
        var createdText: String? = null
) : FlexListAdapter.DataItem() {

    /**
     * The data-class copy is shallow, but every field is a String, Long, Boolean or Timestamp.
     */
    override fun copyData() = copy()

    /**
     * Null message or sender text is dropped, so search sees only the texts that exist.
     */
    override fun getSearchValues() = listOfNotNull(messageText, senderText)

    /**
     * documentReferenceId is a val and stays as it was; this returns the same instance, not a new
     * one.
     */
    fun updateItem(dataItem: NoticeDataItem): NoticeDataItem {
        this.id = dataItem.id
        this.senderInitials = dataItem.senderInitials
        this.isUserSender = dataItem.isUserSender
        this.senderText = dataItem.senderText
        this.messageText = dataItem.messageText
        this.ellipsizeText = dataItem.ellipsizeText
        this.showMoreText = dataItem.showMoreText
        this.isSeen = dataItem.isSeen
        this.seenCountText = dataItem.seenCountText
        this.seenBtnText = dataItem.seenBtnText
        this.created = dataItem.created
        this.createdText = dataItem.createdText
        return this
    }

    fun updateItem(
            context: Context,
            event: Event,
            userList: List<FlexUser>,
            userId: Long,
            languageId: String,
            ellipsizeText: Boolean
    ): NoticeDataItem {
        // Updating the time first lets created and createdText follow the event in the same call.
        updateTime(context, event)
        this.isUserSender = event.createdById == userId
        // If no user in userList has the creator's id, the initials are null, and so is the sender
        // text for another sender.
        this.senderInitials = userList.firstOrNull { it.id == event.createdById }?.getInitials()
        this.senderText = if (!this.isUserSender) userList.firstOrNull { it.id == event.createdById }?.getFullName(context) else TranslationUtil.getString(context, R.string.generic_me)
        this.messageText = event.getMessage(languageId)
        this.ellipsizeText = ellipsizeText
        this.showMoreText = TranslationUtil.getString(context, R.string.show_more)
        this.isSeen = event.isRead(userId)
        // Only recipients with a non-null seen count, so 2 of 3 recipients seen gives "2/3".
        val seenCount = event.recipients.values.count { it.seen != null }
        this.seenCountText = "%s/%s".format(seenCount, event.recipients.size)
        this.seenBtnText = TranslationUtil.getString(context, if (event.isRead(userId)) R.string.generic_read else R.string.generic_mark_as_read)
        return this
    }

    fun updateTime(context: Context, event: Event): Boolean {
        val createdText = FormatUtils.formatTimeAgo(context, event.created)
        // When the formatted text is unchanged, created is also left as it was and false is
        // returned.
        if (this.createdText == createdText) return false
        this.created = event.created
        this.createdText = createdText
        return true
    }

    companion object {
        fun newItem(
                context: Context,
                data: Event,
                userList: List<FlexUser>,
                userId: Long,
                languageId: String,
                ellipsizeText: Boolean
        ): NoticeDataItem {
            val dataItem = NoticeDataItem(data.documentReferenceId, data.id)
            return dataItem.updateItem(context, data, userList, userId, languageId, ellipsizeText)
        }
    }

}
