/*
 * Sorts tasks tab items with null titles first, then items with id -1, then by the titles' natural
 * order.
 */
package si.peldero.facility.tasks

internal object TitleComparator : Comparator<TasksTabItem> {
    override fun compare(first: TasksTabItem, second: TasksTabItem): Int {
        val firstTitle = first.title
        val secondTitle = second.title
        if (firstTitle == null && secondTitle == null) return 0
        if (firstTitle == null) return -1
        if (secondTitle == null) return 1
        // Checked only once both titles are non-null, so a null-titled item still sorts before an
        // id -1 item.
        if (first.id == -1L) return -1
        if (second.id == -1L) return 1
        return firstTitle.compareTo(secondTitle)
    }
}
