/*
 * Shows the selected additional-info types as a grid of deletable chips inside one add-task row.
 * The item owns `namesTypes`; each bind rebuilds a nested `FastItemAdapter` of `InfoItem`s from
 * that list. Deleting a chip removes the type from `namesTypes`, reports it through `deletedItem`,
 * and diffs the nested adapter. When that empties the adapter, `onLastItemDeleted` fires. The
 * grid's column count is then rechecked from the nested adapter's item count.
 */
package si.peldero.facility.tasks.add.items

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.mikepenz.fastadapter.diff.FastAdapterDiffUtil
import com.mikepenz.fastadapter.items.ModelAbstractItem
import si.peldero.common.models.AdditionalInfoType
import si.peldero.common.models.InputType
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem

class AdditionalInfoItem(
    inputType: InputType,
    val namesTypes: MutableList<AdditionalInfoType> = mutableListOf(),
    private val onLastItemDeleted: (() -> Unit)?,
    private val deletedItem: (AdditionalInfoType) -> Unit
): AbstractSortableItem<AdditionalInfoItem.ViewHolder>() {
    override val type: Int = R.id.add_task_additional_info_item

    override val savedInstanceStateKey: String = "add_task_additional_info_item"

    override val sortOrder: Int = inputType.ordinal

    override val layoutRes: Int = R.layout.item_task_additional_info

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }


    override fun onSaveInstanceState(outState: Bundle) {
        // Types are saved by enum name, because a Bundle string list holds only strings.
        outState.putStringArrayList("additional_info", ArrayList(namesTypes.map { it.name }))
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        namesTypes.clear()
        val names = savedInstanceState.getStringArrayList("additional_info")
        names?.let {
            // Names that match no current `AdditionalInfoType` are dropped. If the key is missing,
            // the list stays empty after the clear.
            val list = it.mapNotNull { typeName ->
                AdditionalInfoType.values().find { type -> type.name == typeName }
            }
            namesTypes.addAll(list)
        }
    }

    class ViewHolder(view: View): FastAdapter.ViewHolder<AdditionalInfoItem>(view) {

        private val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_info_items)

        private val fastAdapter by lazy {
            FastItemAdapter<InfoItem>()
        }

        /**
         * Starts at 3 to match the layout manager set in `init`, so that `updateLayoutManager` can
         * compare against it.
         */
        private var currentSpanCount = 3

        init {
            recyclerView.adapter = fastAdapter

            recyclerView.layoutManager = StaggeredGridLayoutManager(currentSpanCount, StaggeredGridLayoutManager.VERTICAL)
        }

        override fun bindView(item: AdditionalInfoItem, payloads: List<Any>) {
            val list = item.namesTypes.map { name ->
                InfoItem(name) {
                    // Removes only the first matching entry from the item's list. This list is the
                    // same one the item saves and restores.
                    val index = item.namesTypes.indexOfFirst { it == name }
                    item.namesTypes.removeAt(index)
                    item.deletedItem(name)
                    // Changes the nested adapter by diff instead of rebuilding it from
                    // `namesTypes`, so only the deleted chip is removed.
                    removeItem(fastAdapter.itemAdapter, name)
                    // The check uses the nested adapter's count after the removal, so the callback
                    // fires only when the last chip goes.
                    if (fastAdapter.adapterItemCount == 0) item.onLastItemDeleted?.invoke()
                    updateLayoutManager()
                }
            }

            // `set` replaces every chip on each bind, so a recycled holder never keeps chips from
            // an earlier item.
            fastAdapter.set(list)

            updateLayoutManager()
        }

        // Uses two columns for up to two items, three otherwise
        private fun updateLayoutManager() {
            // For example, deleting one of three chips leaves 2, which switches the grid from 3 to
            // 2 columns. Adding a third chip switches it back.
            val newSpanCount = if (fastAdapter.adapterItemCount > 2) 3 else 2

            // A new layout manager is only built when the column count changes, so an unchanged
            // count keeps the current one.
            if (newSpanCount != currentSpanCount) {
                recyclerView.layoutManager = StaggeredGridLayoutManager(newSpanCount, StaggeredGridLayoutManager.VERTICAL)
                currentSpanCount = newSpanCount
            }
        }

        private fun removeItem(adapter: ItemAdapter<InfoItem>, type: AdditionalInfoType) {
            // Keeps every chip whose model differs from the type, so all chips of that type are
            // removed.
            val newList = adapter.adapterItems.filter {
                it.model != type
            }
            FastAdapterDiffUtil.set(adapter, newList)
        }

        override fun unbindView(item: AdditionalInfoItem) {

        }

    }

    /**
     * A single chip whose model is the info type. The chip only reports its close click; the
     * parent holder's closure does the removal.
     */
    class InfoItem(
        type: AdditionalInfoType,
        val onCloseClicked: (AdditionalInfoType) -> Unit
    ): ModelAbstractItem<AdditionalInfoType, InfoItem.ViewHolder>(type) {
        override val type: Int = R.id.info_item

        override fun getViewHolder(v: View): ViewHolder {
            return ViewHolder(v)
        }

        override val layoutRes: Int = R.layout.item_task_text_deletable

        class ViewHolder(view: View): FastAdapter.ViewHolder<InfoItem>(view) {

            private val titleText = view.findViewById<TextView>(R.id.item_title)
            private val closeIcon = view.findViewById<ImageView>(R.id.icon_close)

            override fun bindView(item: InfoItem, payloads: List<Any>) {
                // The label is looked up from the type's `titleResId` in the view's context.
                titleText.text = TranslationUtil.getString(titleText.context, item.model.titleResId)

                closeIcon.setOnClickListener { _ ->
                    item.onCloseClicked(item.model)
                }
            }

            override fun unbindView(item: InfoItem) {

            }

        }

    }
}
