package si.peldero.facility.lofo.add

internal class LofoModelClickAction(val activity: AddLofoActivity) : () -> Unit {
    override fun invoke() {
        with(activity) {
            // Must run before getAdapterPosition so the item already has an adapter position.
            addOrChangeItem(lofoModelItem)
            recyclerView.scrollToPosition(adapter.getAdapterPosition(lofoModelItem))
            // scrollToPosition lays out later, so focus is deferred 200 ms past it.
            recyclerView.postDelayed(LofoModelFocusRunnable(this@LofoModelClickAction), 200L)
        }
    }
}
