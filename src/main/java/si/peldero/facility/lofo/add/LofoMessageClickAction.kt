package si.peldero.facility.lofo.add

internal class LofoMessageClickAction(val activity: AddLofoActivity) : () -> Unit {
    override fun invoke() {
        with(activity) {
            // Must run before getAdapterPosition so the item already has an adapter position.
            addOrChangeItem(lofoDescriptionItem)
            recyclerView.scrollToPosition(adapter.getAdapterPosition(lofoDescriptionItem))
            // scrollToPosition lays out later, so focus is deferred 200 ms past it.
            recyclerView.postDelayed(LofoMessageFocusRunnable(this@LofoMessageClickAction), 200L)
        }
    }
}
