/*
 * Child-row view holder base that passes its view to ChildViewHolder unchanged.
 */
package si.peldero.facility.common.list

import android.view.View

abstract class AbstractChildViewHolder<in C : FlexExpandableListAdapter.ChildDataItem>(view: View) :
    FlexExpandableListAdapter.ChildViewHolder<C>(view)
