package si.peldero.facility.common.upload

private class UploadingPhotoItemSuccessRefreshRunnable(
    private val holder: UploadingPhotoItem.ViewHolder
) :
    Runnable {
        /**
         * Reads holder.item when it runs, so it refreshes whichever item the holder holds then.
         */
        override fun run() {
        holder.refreshUI(holder.item)
    }
}
