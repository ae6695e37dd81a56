package si.peldero.facility.common.fastadapter

import android.os.Bundle

import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.fastadapter.items.AbstractItem

/**
 * Needed by all items saving instance state
 */
@Suppress("unused")
abstract class AbstractSavedStateItem<VH : RecyclerView.ViewHolder> : AbstractItem<VH>() {

    /**
     * @return custom String Key which will be used when saving state inside item's Bundle
     */
    abstract val savedInstanceStateKey: String?

    /**
     * Callback for saving instance state of an item
     *
     * @param outState Bundle where state info will be saved
     */
    abstract fun onSaveInstanceState(outState: Bundle)

    /**
     * Callback for restoring instance state of an item
     * @param savedInstanceState Bundle where custom key contains info to restore
     */
    abstract fun onRestoreInstanceState(savedInstanceState: Bundle)

}
