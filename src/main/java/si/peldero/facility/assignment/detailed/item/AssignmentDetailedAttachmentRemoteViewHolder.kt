/*
 * Binds a grid cell that shows one attachment photo, either local or remote. Each bind first
 * cancels any pending Glide request and resets the image and overlay views. It then sets the
 * row-edge margins and shows a placeholder thumbnail. For local files or image-type files it also
 * loads the photo through loadPhotoFile, whose listener swaps the thumbnail for the image or shows
 * the error badge. Items without a file make the card invisible, and onDestroy releases the image
 * and the click listener.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.core.view.updateLayoutParams
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import si.peldero.common.models.UserFile
import si.peldero.common.models.common.PhotoFile
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.loadPhotoFile
import si.peldero.facility.util.setImageAndTintRes

internal open class AssignmentDetailedAttachmentRemoteViewHolder(
  view: View,
  private val onClickListener: (PhotoFile) -> Unit,
  private val fileExists: (item: AssignmentDetailedAttachmentItem) -> Boolean = { true },
  private val showType: (item: AssignmentDetailedAttachmentItem) -> Boolean = { true },
  private val itemMargin: Int,
  private val sharedPreferences: SharedPreferences
): FlexListAdapter.ViewHolder<AssignmentDetailedAttachmentItem>(view) {

  private val cardView: CardView = view.findViewById(R.id.photo_view_card_holder)
  private val imageView: ImageView = view.findViewById(R.id.photo_view_image)
  private val thumbnailView: ImageView = view.findViewById(R.id.photo_view_thumbnail)
  private val typeView: ImageView = view.findViewById(R.id.photo_view_type)
  internal val errorView: ImageButton = view.findViewById(R.id.photo_view_error)

  override fun onBind(position: Int, item: AssignmentDetailedAttachmentItem, payloads: List<Any>) {
    // Only the first and last cells in a row get the outer margin, so inner cells sit flush; with
    // itemMargin 16, a first-in-row cell gets start 16 and end 0.
    itemView.updateLayoutParams<ViewGroup.MarginLayoutParams> {
      marginStart = if (item.firstInRow) itemMargin else 0
      marginEnd = if (item.lastInInRow) itemMargin else 0
    }

    cardView.apply {
      // Item variants other than Local and Remote carry no file, so they fall through to the
      // invisible branch below.
      val file: PhotoFile? = when (item) {
        is AssignmentDetailedAttachmentItem.Local -> item.file
        is AssignmentDetailedAttachmentItem.Remote -> item.file
        else -> null
      }

      file?.let {
        // The earlier request is cleared first so that a load started for this recycled holder's
        // previous item cannot land in this cell.
        Glide.with(imageView.context.applicationContext).clear(imageView)
        imageView.setImageDrawable(null)
        typeView.visibility = View.GONE
        errorView.visibility = View.GONE
        // fileExists defaults to true; when it returns false, a red question mark stands in for
        // the image and no load is started.
        if (fileExists(item)) {
          val imageResId = file.getPlaceholderResId(thumbnailView.context)
          thumbnailView.setImageResource(imageResId)
          thumbnailView.visibility = View.VISIBLE
          // Only local files and files whose placeholder is the image-type icon get loaded; other
          // types keep just their placeholder thumbnail.
          if (file is PhotoFile.Local || imageResId == UserFile.Type.IMAGE.imageResId) {
            file.loadPhotoFile(imageView, sharedPreferences, true, object : RequestListener<Drawable> {
              override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
              ): Boolean {
                imageView.setImageDrawable(null)
                errorView.visibility = View.VISIBLE
                thumbnailView.visibility = View.VISIBLE
                // Returning false lets Glide still apply its own failure handling to the target.
                return false
              }

              override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
              ): Boolean {
                // The video badge appears only when showType allows it and the placeholder chosen
                // above was the video-type icon.
                typeView.visibility =
                  if (showType(item) && imageResId == UserFile.Type.VIDEO.imageResId) View.VISIBLE
                  else View.GONE
                thumbnailView.visibility = View.GONE
                errorView.visibility = View.GONE
                return false
              }
            })
          }
        } else {
          imageView.setImageAndTintRes(R.drawable.ic_question_mark, R.color.red)
          thumbnailView.visibility = View.GONE
        }
        // The error button is disabled, so it serves only as an indicator.
        errorView.isEnabled = false
        setOnClickListener { onClickListener(file) }
        visibility = View.VISIBLE
      } ?: run {
        // INVISIBLE, unlike GONE, keeps the cell's space, so the row layout does not shift.
        visibility = View.INVISIBLE
      }
    }
  }

  // Drops the drawable, any running Glide request and the click listener, so the holder keeps no
  // reference to the last file.
  override fun onDestroy() {
    with (imageView) {
      imageView.setImageDrawable(null)
      Glide.with(context.applicationContext).clear(imageView)
    }
    cardView.setOnClickListener(null)
  }
}
