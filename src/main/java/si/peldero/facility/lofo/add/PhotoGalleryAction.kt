package si.peldero.facility.lofo.add

import si.peldero.common.models.common.PhotoFile
import si.peldero.facility.gallery.GalleryActivity

internal class PhotoGalleryAction(private val owner: PhotosItemLambda) : (List<PhotoFile>, Int) -> Unit {
    override fun invoke(it: List<PhotoFile>, index: Int) {
        // The index is passed through unchanged; no bounds check happens here.
        GalleryActivity.newInstance(owner.activity, it, index)
    }

}
