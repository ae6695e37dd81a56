package si.peldero.facility.assignment.detailed

import android.content.Context
import si.peldero.common.models.UserFile

/**
 * A class that updates a document user file in an existing assignment detailed data.
 */
internal class UpdateDocumentTask(
    private val adapter: AssignmentDetailedAdapter,
    private val userFile: UserFile,
    private val context: Context,
) {
    suspend fun run() {
        // Items are found by file name, so an entry whose file name differs from the new user file
        // will not be matched.
        adapter.setItem(
            UpdateDocumentMatch(userFile),
            update = UpdateDocumentItem(context, userFile),
        )
    }
}
