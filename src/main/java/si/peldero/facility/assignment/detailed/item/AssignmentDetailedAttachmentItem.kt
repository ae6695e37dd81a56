/*
 * Models the entries of an assignment's attachment list as a sealed hierarchy of sortable items,
 * so a consumer can branch exhaustively on placeholders, locally picked files, uploaded photos and
 * documents. Every variant carries a view type, a sort order and two mutable flags for its place
 * within a row, and implements copyData through the data class copy. Callers build variants
 * through the companion new functions, which derive the displayed file from the request data or
 * UserFile they receive. Documents differ: they are mutable and are refreshed in place through
 * update, which also checks local storage and therefore needs a Context.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.Context

import java.io.File

import si.peldero.common.models.UserFile
import si.peldero.common.models.common.PhotoFile
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.network.upload.FileRequestData

sealed class AssignmentDetailedAttachmentItem : AbstractSortableItem<Int>() {

    /**
     * No variant contributes text for searching, since every one inherits this empty list.
     */
    override fun getSearchValues(): List<String> = emptyList()

    override val sortOrder: Int? = AbstractSortableItem.SORT_ORDER_DEFAULT

    /**
     * Declared var in every variant so an item's row position can be reassigned after it is built,
     * without creating a new item.
     */
    abstract var firstInRow: Boolean
    abstract var lastInInRow: Boolean

    data class Dummy (
        override var firstInRow: Boolean,
        override var lastInInRow: Boolean,
        override val viewType: Int,
        override var sortOrder: Int?
    ) : AssignmentDetailedAttachmentItem() {

        override fun copyData() = copy()

        companion object {
            // Carries no file, only layout data; both row flags default to false and the sort
            // order to the shared default.
            fun new(
                firstInRow: Boolean = false,
                lastInInRow: Boolean = false,
                viewType: Int,
                sortOrder: Int? = AbstractSortableItem.SORT_ORDER_DEFAULT
            ) = Dummy(
                firstInRow = firstInRow,
                lastInInRow = lastInInRow,
                viewType = viewType,
                sortOrder = sortOrder
            )
        }

    }

    data class Local (
        val fileRequestData: FileRequestData,
        val file: PhotoFile,
        override var firstInRow: Boolean,
        override var lastInInRow: Boolean,
        override val viewType: Int,
        override var sortOrder: Int?
    ) : AssignmentDetailedAttachmentItem() {

        override fun copyData() = copy()

        companion object {
            // Keeps the request data alongside a PhotoFile.Local built from its fileUri, so both
            // stay reachable from one item.
            fun new(
                fileRequestData: FileRequestData,
                firstInRow: Boolean,
                lastInInRow: Boolean,
                viewType: Int,
                sortOrder: Int?
            ) = Local(
                fileRequestData = fileRequestData,
                file = PhotoFile.Local(fileRequestData.fileUri),
                firstInRow = firstInRow,
                lastInInRow = lastInInRow,
                viewType = viewType,
                sortOrder = sortOrder
            )
        }

    }

    data class Remote (
        val file: PhotoFile,
        override var firstInRow: Boolean,
        override var lastInInRow: Boolean,
        override val viewType: Int,
        override var sortOrder: Int?
    ) : AssignmentDetailedAttachmentItem() {

        override fun copyData() = copy()

        companion object {
            // Wraps the given UserFile as PhotoFile.Uploaded for display.
            fun new(
                userFile: UserFile,
                firstInRow: Boolean,
                lastInInRow: Boolean,
                viewType: Int,
                sortOrder: Int?
            ) = Remote(
                file = PhotoFile.Uploaded(userFile),
                firstInRow = firstInRow,
                lastInInRow = lastInInRow,
                viewType = viewType,
                sortOrder = sortOrder
            )
        }

    }

    data class Document (
        var userFile: UserFile,
        var documentName: String = userFile.originalName.substringBefore("."),
        var imageResId: Int = UserFile.Extension.DOC.imageResId,
        var canDownload: Boolean = true,
        override var firstInRow: Boolean = false,
        override var lastInInRow: Boolean = false,
        override val viewType: Int,
        override var sortOrder: Int? = SORT_ORDER_DEFAULT
    ) : AssignmentDetailedAttachmentItem() {

        override fun copyData() = copy()

        /**
         * Mutates this item and returns it; row flags and sort order default to their current
         * values, so passing only a context and a file refreshes just the file-derived fields,
         * while viewType never changes.
         */
        fun update(
            context: Context,
            userFile: UserFile,
            firstInRow: Boolean = this.firstInRow,
            lastInInRow: Boolean = this.lastInInRow,
            sortOrder: Int? = this.sortOrder
        ) = this.apply {
            this@Document.userFile = userFile
            // Keeps the text before the first dot, so "report.final.pdf" becomes "report"; a name
            // without a dot is kept whole.
            documentName = userFile.originalName.substringBefore(".")
            // Replaces the generic DOC icon from the constructor with one chosen by the file
            // itself.
            imageResId = userFile.getImageTypeResId()
            // Downloadable only when the file is not yet stored locally
            canDownload = !File(File(context.filesDir, "documents"), userFile.fileName).exists()
            this@Document.firstInRow = firstInRow
            this@Document.lastInInRow = lastInInRow
            this@Document.sortOrder = sortOrder
        }

        companion object {
            fun new(
                context: Context,
                userFile: UserFile,
                firstInRow: Boolean,
                lastInInRow: Boolean,
                viewType: Int,
                sortOrder: Int?
            ) = Document(userFile = userFile, viewType = viewType).update(context, userFile, firstInRow, lastInInRow, sortOrder)
        }

    }
}
