package si.peldero.facility.tasks.add

import si.peldero.common.models.InputType
import si.peldero.facility.tasks.add.items.TaskPhotosItem

/**
 * Builds a new TaskPhotosItem on each call, with every callback bound to this activity's handlers.
 */
class PhotosItemFactory(private val activity: AddTaskActivity) : () ->  TaskPhotosItem{
    override operator fun invoke(): TaskPhotosItem {
        // inputType is passed as the Attachments ordinal Int, not as the enum value the other
        // factories pass.
        return TaskPhotosItem(
                sharedPreferences = activity.sharedPreferences,
                onImageSelected = activity::onImageSelected,
                onPhotoClicked = activity::onPhotoClicked,
                onPhotoLongClicked = activity::onPhotoLongClicked,
                onGalleryClicked = activity::onGalleryClicked,
                onNumberOfPhotosChanged = activity::onNumberOfPhotosChanged,
                onCameraClicked = activity::onCameraClicked,
                // the added photo's Uri is not needed, only the confirm button is refreshed
                notifyConfirmButton = { activity.notifyConfirmButton() },
                removePhotos = activity::removePhotos,
                inputType = InputType.Attachments.ordinal
        )
    }
}
