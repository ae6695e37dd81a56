/*
 * Builds one fragment per supported gallery file up front: JPEG and PNG become image fragments,
 * MP4 becomes a video fragment, and any other extension is dropped, so the page count can be lower
 * than the list size.
 */
package si.peldero.facility.gallery

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import si.peldero.common.models.UserFile
import si.peldero.common.models.common.PhotoFile
import si.peldero.facility.common.BaseFragment

/**
 * Only the visible page is resumed, which the image and video fragments rely on to load and play.
 */
class GalleryViewPagerAdapter(
    context: Context,
    fragmentManager: FragmentManager,
    photoFileList: List<PhotoFile>
) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments: List<BaseFragment>

    init {
        fragments = photoFileList.mapNotNull { photoFile ->
            when (photoFile.getExtension(context)) {
                UserFile.Extension.JPEG, UserFile.Extension.PNG -> GalleryImageFragment.newInstance(
                    photoFile
                )
                UserFile.Extension.MP4 -> GalleryVideoFragment.newInstance(photoFile)
                else -> null
            }
        }
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): BaseFragment = fragments[position]
}
