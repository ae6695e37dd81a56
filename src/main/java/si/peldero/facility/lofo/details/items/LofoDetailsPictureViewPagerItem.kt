/*
 * Renders the header card of a lofo details screen as a FastAdapter item. The item carries the
 * record, its uploaded files, its pending upload requests, lookup lists and callbacks. Its
 * ViewHolder turns these into a photo pager with dots, a category title, a submitter line, a date
 * line, a colored type strip and a state button. The upload callbacks go unchanged to
 * SlidingImageAdapterUploading. unbindView resets the state button and strip so a recycled view
 * keeps no stale icon, tint or listener.
 */
package si.peldero.facility.lofo.details.items

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator
import io.reactivex.disposables.Disposable
import si.peldero.common.models.FlexUser
import si.peldero.common.models.LoFoCategories
import si.peldero.common.models.LoFoModel
import si.peldero.common.models.UserFile
import si.peldero.common.models.common.PhotoFile
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.gallery.GalleryActivity
import si.peldero.facility.lofo.LofoStateBtn
import si.peldero.facility.lofo.details.SlidingImageAdapterUploading
import si.peldero.facility.util.formatDateTime
import si.peldero.facility.util.getFullName
import si.peldero.facility.util.setBackgroundTint
import si.peldero.facility.util.setImageAndTint
import si.peldero.facility.util.tintBackgroundRes
import si.peldero.network.upload.FileRequestData

@Suppress("LongParameterList")
class LofoDetailsPictureViewPagerItem(
    val lofo: LoFoModel,
    val userFiles: List<UserFile>,
    val fileRequestList: List<FileRequestData>,
    val sharedPreferences: SharedPreferences,
    val loFoCategories: List<LoFoCategories>,
    val users: List<FlexUser>,
    private val onSubscribe: (Uri, (FileRequestData) -> Unit) -> Disposable?,
    private val onRetryUpload: (FileRequestData) -> Unit,
    private val onRemoveUpload: (FileRequestData) -> Unit,
    private val onItemStateClickListener: (String) -> Unit,
) : AbstractItem<LofoDetailsPictureViewPagerItem.ViewHolder>() {

    /**
     * The record's documentId becomes the adapter identifier, so a fresh item built for the same
     * record is matched to the existing one.
     */
    init {
        identifier = lofo.documentId
    }

    override val layoutRes: Int
        get() = R.layout.lofo_details_header_item_layout

    override val type: Int
        get() = R.id.fast_adapter_lofo_details_header_item_layout

    override fun getViewHolder(v: View): ViewHolder = ViewHolder(v)

    /**
     * All child views are looked up once here; the state button's image and title are found inside
     * the state_btn view rather than the root.
     */
    class ViewHolder(view: View) : FastAdapter.ViewHolder<LofoDetailsPictureViewPagerItem>(view) {

        private val viewPager: ViewPager = view.findViewById(R.id.view_pager)
        private val pageIndicator: SpringDotsIndicator = view.findViewById(R.id.spring_dots_indicator)
        private val title: TextView = view.findViewById(R.id.title)
        private val submittedBy: TextView = view.findViewById(R.id.submited_by)
        private val date: TextView = view.findViewById(R.id.date)
        private val lofoColorTypeStrip: View = view.findViewById(R.id.lofo_color_type)
        private val stateBtnView: View = view.findViewById(R.id.state_btn)
        private val stateBtnImage: ImageButton = stateBtnView.findViewById(R.id.image_button_image)
        private val stateBtnTitle: TextView = stateBtnView.findViewById(R.id.image_button_title)

        @SuppressLint("SetTextI18n")
        override fun bindView(item: LofoDetailsPictureViewPagerItem, payloads: List<Any>) {
            val context = itemView.context
            val lofo = item.lofo

            // With no uploaded files and no pending uploads there is nothing to page through, so
            // the pager and its dots are hidden. Otherwise a new adapter is built on every bind.
            if (item.userFiles.isEmpty() && item.fileRequestList.isEmpty()) {
                viewPager.visibility = View.GONE
                pageIndicator.visibility = View.GONE
            } else {
                // The current page is saved before the adapter is replaced and restored
                // afterwards, so a rebind keeps the user on the same photo instead of jumping to
                // the first one.
                val currentItem = viewPager.currentItem
                // Uploaded files are wrapped as PhotoFile.Uploaded and shown together with the
                // pending requests. The trailing lambda opens GalleryActivity at the tapped
                // position.
                viewPager.adapter = SlidingImageAdapterUploading(
                    context,
                    item.userFiles.map { PhotoFile.Uploaded(it) },
                    item.fileRequestList,
                    item.sharedPreferences,
                    item.onSubscribe,
                    item.onRetryUpload,
                    item.onRemoveUpload,
                ) { photos, position ->
                    GalleryActivity.newInstance(context, photos, position)
                }
                viewPager.currentItem = currentItem
                // The indicator is attached after the new adapter is set, so its dot count follows
                // the current page count.
                pageIndicator.setViewPager(viewPager)
                viewPager.visibility = View.VISIBLE
                pageIndicator.visibility = View.VISIBLE
            }

            // Finds the category whose id equals lofoCategoryId and reads its lang_title for the
            // stored language id. The text is empty when there is no such category, no title map
            // or no entry for that language.
            title.text = item.loFoCategories
                .firstOrNull { it.id == lofo.lofoCategoryId }
                ?.run { lang_title?.get(item.sharedPreferences.getLanguageId()) }
                ?: ""

            // When no user's id matches updatedById, the name argument is null and String.format
            // prints "null" after the label.
            submittedBy.text = String.format(
                "%s: %s",
                TranslationUtil.getString(context, R.string.submitted_by),
                item.users.firstOrNull { it.id == lofo.updatedById }?.run {
                    getFullName(submittedBy.context)
                },
            )

            val lofoType = lofo.lofoType
            // Produces "<date label> <type title>: <timestamp>". A missing lofoTimestamp is
            // printed as "null".
            date.text = String.format(
                "%s %s: %s",
                TranslationUtil.getString(context, R.string.date),
                TranslationUtil.getString(context, lofoType.titleResId),
                lofo.lofoTimestamp?.formatDateTime(context),
            )

            val lofoState = lofo.lofoState

            // Picks the LofoStateBtn whose state equals the record's state. When none matches, the
            // values below fall back to the unknown title, the question-mark icon, the primary
            // tint and the default button background.
            val lofoStateBtn = LofoStateBtn.values()
                .find { it.state == lofoState }

            val title = TranslationUtil.getString(context, lofoStateBtn?.state?.titleResId ?: R.string.unknown)
            val imageRes = lofoStateBtn?.state?.iconResId ?: R.drawable.ic_question_mark
            val imageTint = ContextCompat.getColor(
                context,
                lofoStateBtn?.iconTintRes ?: R.color.primary,
            )
            val bgRes = lofoStateBtn?.bgResId ?: R.drawable.flex_image_button_custom
            // Stays null when no button matched or when the match has no bgTintRes. This null is
            // passed on as-is.
            val bgTint = lofoStateBtn?.bgTintRes?.run { ContextCompat.getColor(context, this) }

            stateBtnTitle.text = title
            stateBtnImage.setImageAndTint(imageRes, imageTint)
            stateBtnImage.setBackgroundResource(bgRes)
            stateBtnImage.setBackgroundTint(bgTint)
            stateBtnImage.setOnClickListener {
                item.onItemStateClickListener.invoke(
                    item.lofo.documentReferenceId,
                )
            }
            // The button is enabled only when the record's canEditLofo returns true; the click
            // listener is still set.
            stateBtnImage.isEnabled = lofo.canEditLofo()

            lofoColorTypeStrip.tintBackgroundRes(lofoType.colorResId)
        }

        // The pager, title, submitter and date are not cleared here because every bindView
        // overwrites them.
        override fun unbindView(item: LofoDetailsPictureViewPagerItem) {
            stateBtnTitle.text = null
            stateBtnImage.setImageDrawable(null)
            stateBtnImage.backgroundTintList = null
            stateBtnImage.setOnClickListener(null)
            lofoColorTypeStrip.backgroundTintList = null
        }
    }
}
