package si.peldero.facility.tasks.add

import si.peldero.common.models.common.PhotoFile
import si.peldero.facility.gallery.GalleryActivity

internal class ShowGallery(
    private val activity: AddTaskActivity
) : (List<PhotoFile>, Int) -> Unit {
    /**
     * index selects the photo in photoFiles that the gallery opens at.
     */
    override fun invoke(photoFiles: List<PhotoFile>, index: Int) {
        GalleryActivity.newInstance(activity, photoFiles, index)
    }
}
