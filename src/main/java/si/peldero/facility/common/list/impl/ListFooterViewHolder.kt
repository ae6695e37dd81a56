/*
 * Binds footer rows without doing any work for each item, because onBind and onDestroy are both
 * empty.
 */
package si.peldero.facility.common.list.impl

import android.view.View

import si.peldero.facility.common.list.FlexListAdapter

class ListFooterViewHolder(view: View): FlexListAdapter.ViewHolder<ListFooterItem>(view) {

    override fun onBind(position: Int, item: ListFooterItem, payloads: List<Any>) {

    }

    override fun onDestroy() {

    }
}
