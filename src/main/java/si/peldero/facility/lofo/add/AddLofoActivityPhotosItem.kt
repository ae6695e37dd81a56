package si.peldero.facility.lofo.add

import si.peldero.common.models.LofoInputType
import si.peldero.facility.tasks.add.items.TaskPhotosItem

/**
 * A factory: each call builds a new TaskPhotosItem wired to this activity's shared preferences,
 * folders and callbacks.
 */
internal class AddLofoActivityPhotosItem(private val activity: AddLofoActivity) : () -> TaskPhotosItem {

    override fun invoke(): TaskPhotosItem {
        return TaskPhotosItem(
                sharedPreferences = activity.sharedPreferences,
                downloadGeneralRemoteFile = activity::downloadGeneralRemoteFile,
                getMediaFileCacheFolder = activity::getMediaFileCacheFolder,
                getCacheFolder = activity::getCacheFolder,
                addCreateActivityCallback = activity::addCreateActivityCallback,
                onFileChange = {
                    activity.notifyConfirmButton()
                },
                onFileRemove = { fileRequestData, _ ->
                    activity.localFileChange = true
                    activity.tempRemovedUploads.add(fileRequestData)
                    activity.notifyConfirmButton()
                },
                onMediaFileSelect = {
                    activity.notifyConfirmButton()
                },
                onRemoveAllPhotos = {
                    activity.removePhotos()
                },
                sortOrder = LofoInputType.Attachments.ordinal
        )
    }
}
