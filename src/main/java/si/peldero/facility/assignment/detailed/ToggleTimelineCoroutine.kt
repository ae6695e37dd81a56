package si.peldero.facility.assignment.detailed

import android.content.Context

internal class ToggleTimelineCoroutine(
    private val adapter: AssignmentDetailedAdapter,
    private val identifier: Long,
    val context: Context,
) {

    suspend fun run() {

        // The lambda gets the item found for identifier and returns a show-more item.
        adapter.setItem(identifier) { item ->
            ToggleTimelineItemCoroutine(this@ToggleTimelineCoroutine).run(item)
        }
    }

}
