/*
 * A RecyclerView adapter that lists videos being compressed, with each row showing a name, a size
 * and a progress bar. Localised labels and colours are resolved once in onAttachedToRecyclerView
 * and kept in fields. onBind reads those fields to render each DataItem. The progress colour shows
 * the item's state: error, then finished, then in progress.
 */
package si.peldero.facility.common.media

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

class CompressVideoAdapter : FlexListAdapter<CompressVideoAdapter.DataItem, CompressVideoAdapter.ViewHolder>() {

    /**
     * Set only in onAttachedToRecyclerView; reading it in onBind before the adapter is attached
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var unknownText: String
    private lateinit var videoNamePrefix: String
    private lateinit var videoSizePrefix: String

    /**
     * Colour ints stay 0 until attach, when they are filled from resources.
     */
    private var progressColor = 0
    private var progressCompletedColor = 0
    private var progressErrorColor = 0

    override var sortComparator: Comparator<DataItem>? = null
    override var filterPredicate: ((CompressVideoAdapter.DataItem) -> Boolean)? = null

    override fun getViewHolder(view: View, viewType: Int): ViewHolder = ViewHolder(view)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        unknownText = TranslationUtil.getString(recyclerView.context, R.string.unknown)
        videoNamePrefix = TranslationUtil.getString(recyclerView.context, R.string.video_name)
        videoSizePrefix = TranslationUtil.getString(recyclerView.context, R.string.video_size)

        progressColor = ContextCompat.getColor(recyclerView.context, R.color.primary)
        progressCompletedColor = ContextCompat.getColor(recyclerView.context, R.color.teal_green)
        progressErrorColor = ContextCompat.getColor(recyclerView.context, R.color.red)
    }

    override fun getLayoutRes(viewType: Int): Int = R.layout.compress_video_item

    /**
     * progress, compressedUri and error are mutable, so a row's state can change on the same item;
     * copyData duplicates the item with copy, which copies field references.
     */
    data class DataItem(
        private val id: Long,
        val uri: Uri,
        val videoName: String? = null,
        val videoSize: String? = null,
        var progress: Float = 0f,
        var compressedUri: Uri? = null,
        var error: Throwable? = null
    ) : FlexListAdapter.DataItem(id) {


        override var isClickable = false

        override fun copyData() = copy()

        override fun getSearchValues(): List<String> = emptyList()

    }

    inner class ViewHolder(view: View) : FlexListAdapter.ViewHolder<DataItem>(view) {

        private val videoNameView: TextView = view.findViewById(R.id.compress_video_name)
        private val videoSizeView: TextView = view.findViewById(R.id.compress_video_size)
        private val progressView: RoundCornerProgressBar = view.findViewById(R.id.compress_video_progress)



        override fun onBind(position: Int, item: DataItem, payloads: List<Any>) {
            // A missing name or size falls back to the unknown label, so a null videoName shows as
            // the name prefix, a colon, then that label.
            videoNameView.text = String.format("%s: %s", videoNamePrefix, item.videoName ?: unknownText)
            videoSizeView.text = String.format("%s: %s", videoSizePrefix, item.videoSize ?: unknownText)

            progressView.setProgress(item.progress)
            progressView.setProgressColor(
                when {
                    // The error check comes first, so an item that has both a compressedUri and an
                    // error is still drawn in the error colour.
                    item.error != null -> progressErrorColor
                    item.compressedUri != null -> progressCompletedColor
                    else -> progressColor
                }
            )
        }

        /**
         * Clears the text, progress and click listener so a recycled view keeps nothing from its
         * previous item.
         */
        override fun onDestroy() {
            videoNameView.text = null
            videoSizeView.text = null
            progressView.setProgress(0f)
            itemView.setOnClickListener(null)
        }
    }
}
