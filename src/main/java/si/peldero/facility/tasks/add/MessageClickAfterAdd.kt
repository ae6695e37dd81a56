package si.peldero.facility.tasks.add

import timber.log.Timber

internal class MessageClickAfterAdd(private val activity: AddTaskActivity) : () -> Unit {
    override fun invoke() {
        with(activity) {
            // The item has to be in the adapter before its position is looked up for the scroll.
            addOrChangeItem(taskMessageItem)
            Timber.i("AddTaskActivity onMessageClicked() before scrollToPosition()")
            recyclerView.scrollToPosition(adapter.getAdapterPosition(taskMessageItem))
            // Focus waits 200 ms so the scrolled-to item has its view before the keyboard is
            // shown.
            recyclerView.postDelayed({
                Timber.i("AddTaskActivity onMessageClicked() postDelayed()")
                taskMessageItem.focusAndShowKeyboard()
            }, 200L)
        }
    }
}
