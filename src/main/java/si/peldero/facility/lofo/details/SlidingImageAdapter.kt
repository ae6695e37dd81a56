/*
 * A ViewPager adapter that shows one page per photo, each inflated from layoutRedId.
 * instantiateItem inflates a page and hands its ImageView to drawImage. When fileExists is true
 * for that position, drawImage loads a local uri or an uploaded file's URL through Glide as a
 * bitmap, colours the background from the bitmap's palette, and sends clicks to onPhotoClicked.
 * Otherwise it shows a red question mark with no click handler. destroyItem cancels a pending
 * Glide load before removing the page view, and no pager state is saved.
 */
package si.peldero.facility.lofo.details

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette
import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import si.peldero.common.models.common.PhotoFile
import si.peldero.facility.R
import si.peldero.facility.util.cancelGlideLoad
import si.peldero.facility.util.getFullGlideUrl
import si.peldero.facility.util.setImageAndTintRes

open class SlidingImageAdapter(
    context: Context,
    private val photoFiles: List<PhotoFile>,
    private val sharedPreferences: SharedPreferences,
    private val onPhotoClicked: (List<PhotoFile>, Int) -> Unit
) : PagerAdapter() {

    /**
     * Subclasses can override this to use another layout, but that layout must contain an
     * ImageView with id sliding_image_layout_image, or the cast in instantiateItem fails.
     */
    open var layoutRedId = R.layout.sliding_image_layout

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return photoFiles.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageLayout = inflater.inflate(layoutRedId, container, false)

        val imageView = imageLayout.findViewById<View>(R.id.sliding_image_layout_image) as ImageView
        drawImage(imageView, position)

        // The inflated page is itself the key object returned to the pager, which isViewFromObject
        // compares by equality.
        container.addView(imageLayout, 0)

        return imageLayout
    }

    fun drawImage(imageView: ImageView, position: Int) {
        val item = getItem(position)
        if (fileExists(position)) {
            // no special tint (needed if there was a drawable set as imageView src)
            imageView.imageTintList = null
            // The when is used as an expression, so both branches yield a Glide bitmap request and
            // one into call serves both PhotoFile kinds.
            when(item) {
                is PhotoFile.Local -> {
                    Glide.with(imageView.context)
                        .asBitmap()
                        .load(item.fileUri)
                }
                is PhotoFile.Uploaded -> {
                    Glide.with(imageView.context)
                        .asBitmap()
                        .load(getFullGlideUrl(item.userFile, sharedPreferences))
                }
            }.into(object: CustomTarget<Bitmap>(){
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // gray_dark is the fallback colour used when the palette has no light muted
                    // swatch.
                    Palette.from(resource)
                        .generate().let { palette ->
                            val lightMutedColor = palette.getLightMutedColor(
                                ContextCompat.getColor(imageView.context, R.color.gray_dark))
                            imageView.setImageBitmap(resource)
                            imageView.setBackgroundColor(lightMutedColor)
                        }
                }
                // Nothing is reset here, so the bitmap already set stays on the ImageView when the
                // request is cleared.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })

            // The listener captures this page's position and passes it with the list getPhotoList
            // returns at click time.
            imageView.setOnClickListener {
                onPhotoClicked.invoke(getPhotoList(), position)
            }

        } else {
            imageView.setImageAndTintRes(R.drawable.ic_question_mark, R.color.red)
            imageView.setBackgroundResource(R.color.gray_dark)
            // Removes any click listener left by an earlier drawImage call on the same view.
            imageView.setOnClickListener(null)
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The ImageView is looked up by id across the container's children before the page view is
        // removed.
        container.findViewById<ImageView>(R.id.sliding_image_layout_image)?.let { imageView ->
            imageView.cancelGlideLoad()
        }
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    /**
     * Nothing is saved, and restoreState ignores whatever it receives.
     */
    override fun saveState(): Parcelable? {
        return null
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}

    open fun fileExists(position: Int): Boolean {
        throw NullPointerException()
    }

    open fun getItem(position: Int): PhotoFile {
        throw NullPointerException()
    }

    open fun getPhotoList(): List<PhotoFile> {
        throw NullPointerException()
    }

}
