package si.peldero.facility.common.list

/**
 * Settings of the list adapters' change notifications.
 */
object AppConf {

    /**
     * How many update operations one batch hands to RecyclerView.
     */
    const val DIFF_UTIL_BATCH_SIZE = 50

    /**
     * Pause between two batches, about one frame, so a long update does not block the main thread.
     */
    const val DIFF_UTIL_BATCH_WAIT_MS = 16L
}
