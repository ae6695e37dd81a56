/*
 * Parent-row view holder base for any parent item, passing its view upward.
 */
package si.peldero.facility.common.list

import android.view.View

abstract class AbstractParentViewHolder<in P : FlexExpandableListAdapter.ParentDataItem<out FlexExpandableListAdapter.ChildDataItem>>(
    view: View
) : FlexExpandableListAdapter.ParentViewHolder<P>(view)
