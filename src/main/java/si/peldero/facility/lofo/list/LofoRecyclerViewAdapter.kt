/*
 * Shows lost-and-found records in a RecyclerView list and keeps that list in step with incoming
 * LoFoModel data. The public init, add, update and remove calls run their FlexListAdapter
 * operation inside launchOnMain, keyed by documentId. Each DataItem works out its display text,
 * state button styling and thumbnail URL when it is built, using the adapter's categories and
 * language id, so ViewHolder.onBind only copies ready values into views. onAttachedToRecyclerView
 * sets languageId and the prefixes, and building an item that resolves a category or space title
 * before that throws, because languageId is lateinit.
 */
package si.peldero.facility.lofo.list

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.model.GlideUrl
import com.google.firebase.Timestamp
import si.peldero.common.models.Guest
import si.peldero.common.models.LoFoCategories
import si.peldero.common.models.LoFoModel
import si.peldero.common.models.LofoState
import si.peldero.common.models.LofoType
import si.peldero.common.models.Settings
import si.peldero.common.models.UserFile
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.lofo.LofoStateBtn
import si.peldero.facility.util.getFullName
import si.peldero.facility.util.getOwnerName
import si.peldero.facility.util.getThumbGlideUrl
import si.peldero.facility.util.loadWithGlideCircle
import si.peldero.facility.util.setBackgroundTint
import si.peldero.facility.util.setImageAndTint
import si.peldero.facility.util.setImageAndTintRes
import si.peldero.facility.util.tintBackgroundRes

/**
 * Both callbacks receive the clicked item's documentReferenceId. The first fires for the whole row
 * and the second for the state button.
 */
class LofoRecyclerViewAdapter(
    private val onItemClickListener: (String) -> Unit,
    private val onItemStateClickListener: (String) -> Unit
) : FlexListAdapter<LofoRecyclerViewAdapter.DataItem, LofoRecyclerViewAdapter.ViewHolder>() {

    /**
     * Replaced only by initLofoItems. Items built later by addLofoItem or updateLofoItem resolve
     * their category titles against whatever list was last set.
     */
    var loFoCategories: List<LoFoCategories> = emptyList()

    /**
     * Read once on attach, so a language change made afterwards is not used for titles until the
     * adapter is attached again.
     */
    private lateinit var languageId: String
    /**
     * Both prefixes are put in front of the space and guest values in onBind as "prefix: value".
     */
    private lateinit var spacePrefix: String
    private lateinit var guestPrefix: String

    override fun getLayoutRes(viewType: Int): Int = R.layout.lofo_item_layout

    override fun getViewHolder(view: View, viewType: Int): ViewHolder {
        return ViewHolder(view)
    }

    /**
     * Newest created first. Items with equal timestamps order by larger id first, so ids 7 and 5
     * with the same created value list as 7, then 5.
     */
    override val sortComparator: Comparator<DataItem> =
        compareByDescending<DataItem> { it.created }
            .thenByDescending { it.id }

    /**
     * Null means this adapter adds no filter of its own.
     */
    override val filterPredicate: ((DataItem) -> Boolean)? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        languageId = sharedPreferences.getLanguageId()
        spacePrefix = TranslationUtil.getString(recyclerView.context, R.string.space)
        guestPrefix = TranslationUtil.getString(recyclerView.context, R.string.guest)
    }

    fun initLofoItems(
        context: Context,
        dataList: List<LoFoModel>,
        categories: List<LoFoCategories>,
        guestMap: Map<Long, Guest>
    ) {
        launchOnMain {
            initItems {
                // Set inside the initItems block before the mapping so every new DataItem looks up
                // titles in this list. toList stores a separate list from the caller's.
                loFoCategories = categories.toList()
                dataList.map {
                    // guestId is converted to Long to match the map keys. A null guestId or a
                    // missing key gives a null guest.
                    DataItem.newItem(context, it, it.guestId?.let { guestMap[it.toLong()] }, this@LofoRecyclerViewAdapter)
                }
            }
        }
    }

    fun addLofoItem(
        context: Context,
        data: LoFoModel,
        guest: Guest?
    ) {
        launchOnMain {
            addItem {
                DataItem.newItem(context, data, guest, this@LofoRecyclerViewAdapter)
            }
        }
    }

    fun updateLofoItem(
        context: Context,
        data: LoFoModel,
        guest: Guest?
    ) {
        launchOnMain {
            // The lambda receives the stored item for this documentId. When there is none it gets
            // null and returns null without building a new item.
            updateItem(data.documentId) {
                it?.updateItem(context, data, guest, this@LofoRecyclerViewAdapter)
            }
        }
    }

    fun removeLofoItem(data: LoFoModel) {
        launchOnMain {
            removeItem(data.documentId)
        }
    }

    /**
     * The documentId passed to FlexListAdapter.DataItem is the key that updateLofoItem and
     * removeLofoItem match on. All display fields are derived once in updateItem.
     */
    data class DataItem(
        val id: Long,
        val documentId: Long,
        val documentReferenceId: String,

        var type: LofoType = LofoType.LOST,
        var typeTitle: String = "",
        private var state: LofoState? = null,
        var created: Timestamp = Timestamp.now(),

        var categoryText: String? = null,
        var spaceText: String? = null,
        var guestText: String? = null,

        var canEditState: Boolean = false,
        var stateIconResId: Int = 0,
        var stateIconTint: Int = Color.WHITE,
        var stateBgResId: Int = R.drawable.flex_image_button,
        var stateBgTint: Int? = null,
        private var stateBgClipResId: Int? = null,
        var stateText: String? = null,

        var fileUrl: GlideUrl? = null
    ) : FlexListAdapter.DataItem(documentId) {
        companion object {
            /**
             * Creates an item with only its three ids set, then fills every display field through
             * updateItem.
             */
            fun newItem(context: Context, data: LoFoModel, guest: Guest?, adapter: LofoRecyclerViewAdapter) =
                DataItem(data.id, data.documentId, data.documentReferenceId).updateItem(context, data, guest, adapter)
        }

        /**
         * The data class copy is shallow, so it shares references such as fileUrl and created.
         */
        override fun copyData(): DataItem = copy()

        /**
         * Null fields are dropped. An item with no guest and no space contributes only its
         * category and state text.
         */
        override fun getSearchValues(): List<String> = listOfNotNull(categoryText, spaceText, guestText, stateText)

        /**
         * Overwrites this item's fields in place and returns this, so newItem and updateLofoItem
         * can use the result directly.
         */
        fun updateItem(context: Context, data: LoFoModel, guest: Guest?, adapter: LofoRecyclerViewAdapter): DataItem {
            with(data) {
                this@DataItem.type = lofoType
                typeTitle = TranslationUtil.getString(context, lofoType.titleResId)
                this@DataItem.state = lofoState
                this@DataItem.created = data.created

                // Takes the first category whose id equals lofoCategoryId, then its title for the
                // current language. The result is null when nothing matches or there is no
                // translation.
                categoryText = adapter.loFoCategories.firstOrNull { it.id == lofoCategoryId }?.lang_title?.get(adapter.languageId)

                // Without a spaceId the custom space text is used, with an empty string becoming
                // null so onBind hides the row. With a spaceId the title is looked up by the id's
                // string form, then by language.
                spaceText = when {
                    spaceId == null -> custom_space?.takeIf { text -> text.isNotEmpty() }
                    else -> Settings.spaces_lang?.get(spaceId.toString())?.get(adapter.languageId)
                }

                // A guest's full name wins. Otherwise the owner name is used only when
                // ownerFirstName is not blank, else the result is null.
                guestText = guest?.getFullName(context) ?: ownerFirstName?.takeIf { it.isNotBlank() }?.let { data.getOwnerName(context) }

                // When no LofoStateBtn matches lofoState, each field below falls back: unknown
                // text, question-mark icon, primary tint, custom background and no background
                // tint.
                val btnState = LofoStateBtn.values().firstOrNull { it.state == lofoState }
                stateText = TranslationUtil.getString(context, btnState?.state?.titleResId ?: R.string.unknown)
                stateIconResId = btnState?.state?.iconResId ?: R.drawable.ic_question_mark
                stateIconTint = ContextCompat.getColor(context, btnState?.iconTintRes ?: R.color.primary)
                stateBgResId = btnState?.bgResId ?: R.drawable.flex_image_button_custom
                stateBgTint = btnState?.bgTintRes?.let { ContextCompat.getColor(context, it) }
                canEditState = data.canEditLofo()

                // Picks the first attached file of image or video type. getThumbGlideUrl receives
                // null when there is none, and onBind shows a placeholder whenever fileUrl is
                // null.
                fileUrl = getThumbGlideUrl(userfiles.firstOrNull { it.type == UserFile.Type.IMAGE.type || it.type == UserFile.Type.VIDEO.type }, adapter.sharedPreferences)
            }

            return this
        }
    }

    /**
     * Declared inner so onBind can read the adapter's prefixes and click callbacks.
     */
    inner class ViewHolder(view: View) : FlexListAdapter.ViewHolder<DataItem>(view) {
        private val title: TextView = view.findViewById(R.id.title)
        private val guestName: TextView = view.findViewById(R.id.guest_name)
        private val spaceName: TextView = view.findViewById(R.id.space_name)
        private val lofoType: TextView = view.findViewById(R.id.lofo_type)
        private val thumbnail: ImageView = view.findViewById(R.id.thumbnail)
        private val typeStrip: View = view.findViewById(R.id.type_color_image)
        private val stateBtnView: View = view.findViewById(R.id.state_btn)
        private val stateBtnImage = stateBtnView.findViewById<ImageButton>(R.id.image_button_image)
        private val stateBtnTitle = stateBtnView.findViewById<TextView>(R.id.image_button_title)

        override fun onBind(index: Int, item: DataItem, payloads: List<Any>) {
            title.text = item.categoryText
            spaceName.apply {
                // Hidden for null or empty text. Otherwise "Room 12" shows as the space prefix, a
                // colon and "Room 12".
                if (item.spaceText.isNullOrEmpty()) {
                    visibility = View.GONE
                } else {
                    text = "%s: %s".format(spacePrefix, item.spaceText)
                    visibility = View.VISIBLE
                }
            }
            guestName.apply {
                if (item.guestText.isNullOrEmpty()) {
                    visibility = View.GONE
                } else {
                    text = "%s: %s".format(guestPrefix, item.guestText)
                    visibility = View.VISIBLE
                }
            }
            lofoType.text = item.typeTitle
            stateBtnTitle.text = item.stateText
            stateBtnImage.setImageAndTint(item.stateIconResId, item.stateIconTint)
            stateBtnImage.setBackgroundResource(item.stateBgResId)
            // A null stateBgTint is passed through when the matched state has no background tint.
            stateBtnImage.setBackgroundTint(item.stateBgTint)
            stateBtnImage.setOnClickListener {
                onItemStateClickListener(item.documentReferenceId)
            }
            // The listener is always attached, but a disabled button does not deliver clicks, so
            // only editable items reach onItemStateClickListener.
            stateBtnImage.isEnabled = item.canEditState
            // With a URL the thumbnail loads as a circle. Otherwise the placeholder is shown,
            // tinted primary.
            item.fileUrl?.apply { thumbnail.loadWithGlideCircle(this) }
                ?: run { thumbnail.setImageAndTintRes(R.drawable.ic_placeholder, R.color.primary) }
            typeStrip.tintBackgroundRes(item.type.colorResId)

            itemView.setOnClickListener { onItemClickListener(item.documentReferenceId) }
        }

        /**
         * Clears texts, drawables, tints and listeners so nothing from the last bound item stays
         * on the views.
         */
        override fun onDestroy() {
            title.text = null
            spaceName.text = null
            guestName.text = null
            lofoType.text = null
            stateBtnTitle.text = null
            stateBtnImage.setImageDrawable(null)
            stateBtnImage.backgroundTintList = null
            stateBtnImage.setOnClickListener(null)
            thumbnail.setImageDrawable(null)
            thumbnail.imageTintList = null
            typeStrip.backgroundTintList = null
            itemView.setOnClickListener(null)
        }
    }
}
