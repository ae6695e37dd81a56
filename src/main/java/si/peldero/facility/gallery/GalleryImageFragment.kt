/*
 * Shows one gallery image: newInstance stores the PhotoFile in the arguments, onViewCreated keeps
 * the ImageView, and onResume loads the file into it with loadPhotoFile.
 */
package si.peldero.facility.gallery

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import si.peldero.common.models.common.PhotoFile
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.util.loadPhotoFile

class GalleryImageFragment : BaseFragment() {

    private var imageView: ImageView? = null

    override fun getLayoutId(): Int {
        return R.layout.gallery_fragment_image_layout
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        // STUB
    }

    private fun getPhotoFile(): PhotoFile? {
        return arguments?.getParcelable("photo_file") as? PhotoFile
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        imageView = view.findViewById(R.id.gallery_image_view)
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Loading on resume rather than at view creation means the pager, which resumes only the
     * current page, loads an image when its page becomes visible.
     */
    override fun onResume() {
        super.onResume()
        imageView?.let {
            getPhotoFile()?.loadPhotoFile(it, sharedPreferences)
        }
    }

    override fun onDestroyView() {
        // Clearing the drawable and the reference stops the fragment from holding the old view
        // after it is destroyed.
        imageView?.setImageDrawable(null)
        imageView = null
        super.onDestroyView()
    }

    companion object {

        fun newInstance(photoFile: PhotoFile) = GalleryImageFragment().apply {
            arguments = Bundle().apply {
                putParcelable("photo_file", photoFile)
            }
        }
    }
}
