package si.peldero.facility.common.list.extension

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.common.list.FlexExpandableListAdapter
import si.peldero.facility.common.list.FlexExpandableListAdapter.ChildDataItem
import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentDataItem
import si.peldero.facility.common.list.FlexListAdapter.DataItem

/**
 * recycler view adapter extension that supports selection of data items: see [ParentDataItem.isChecked] and [ChildDataItem.isSelected].
 * ## Warning:
 * Do not use member functions of [FlexExpandableListAdapter], use instead member functions of this class, such as [this.toggleParent].
 */
public class SelectExpandableExtension<P: ParentDataItem<C>, C: ChildDataItem>(
	@PublishedApi internal override val adapter: FlexExpandableListAdapter<P, *, C, *>,
	public override var multiSelectEnabled: Boolean,
	public override var allowDeselection: Boolean
): SelectExtension<DataItem>(adapter) {

	/**
	 * Selects or deselects the [ParentDataItem] with the [identifier].
	 * [ChildDataItem] underneath are modified accordingly.
	 *
	 * When multi-select is enabled, this item's selection status is set to [isChecked] and others' status is kept unchanged.
	 * This means several items can be selected at the same time.
	 *
	 * If multi-select is disabled, any other previously checked item is deselected and this item's selection status is set to [isChecked].
	 */
	public fun toggleParent(identifier: Long, isChecked: Boolean?) { toggleParent({ it.identifier == identifier }, isChecked) }

	/**
	 * Selects or deselects the [ParentDataItem] satisfying the [predicate].
	 * [ChildDataItem] underneath are modified accordingly.
	 *
	 * When multi-select is enabled, this item's selection status is set to [isChecked] and others' status is kept unchanged.
	 * This means several items can be selected at the same time.
	 *
	 * If multi-select is disabled, any other previously checked item is deselected and this item's selection status is set to [isChecked].
	 */
	public fun toggleParent(predicate: (P) -> Boolean, isChecked: Boolean?) {
		// notifyChange follows multiSelectEnabled, so single-select runs skip per-item
		// notifications and rely on the one notifyDataChanged after the loop.
		launchOnMain { toggleParent(predicate, isChecked, multiSelectEnabled) }
	}

	/**
	 * Runs on adapter.dispatcher; each item update is passed Dispatchers.Main.
	 */
	@PublishedApi internal suspend fun toggleParent(predicate: (P) -> Boolean, isChecked: Boolean?, notifyChange: Boolean) {
		withContext(adapter.dispatcher) {

			if (multiSelectEnabled) {
				// A null isChecked is stored on the parent as is, but its children are deselected.
				val newChildSelection = isChecked ?: false
				// Unless allowDeselection is set, parents already in the target state are skipped.
				adapter.setParentItem(
					predicate = { (allowDeselection || it.isChecked != isChecked) && predicate.invoke(it) },
					notifyChange = notifyChange,
					null,
					Dispatchers.Main,
					function = { parent ->
						parent?.apply {
							this.isChecked = isChecked
							// Only children whose state differs are replaced through copyDataItem;
							// the others keep their instance.
							childList = childList.map { if (it.isSelected != newChildSelection) @Suppress("UNCHECKED_CAST") (it.copyDataItem() as C).apply { isSelected = newChildSelection } else it }.toMutableList()
						}
						parent
					}
				)
			} else {
				adapter.getDataList(dispatcher = adapter.dispatcher) { dataList ->
					for (dataItem in dataList) {
						when {
							// "!= false" also matches a null state, so unchecked-or-null parents
							// that fail the predicate are cleared too.
							dataItem is ParentDataItem<*> && dataItem.isChecked != false && !predicate(@Suppress("UNCHECKED_CAST") (dataItem as P)) ->
								adapter.setParentItem(
									identifier = dataItem.identifier,
									notifyChange = notifyChange,
									null,
									Dispatchers.Main,
									function = { parent ->
										parent?.apply {
											this.isChecked = false
											childList = childList.map { if (it.isSelected) @Suppress("UNCHECKED_CAST") (it.copyDataItem() as C).apply { isSelected = false } else it }.toMutableList()
										}
										parent
									}
								)
							dataItem is ParentDataItem<*> && (allowDeselection || dataItem.isChecked != isChecked) && predicate(dataItem as P) ->
								adapter.setParentItem(
									identifier = dataItem.identifier,
									notifyChange = notifyChange,
									null,
									Dispatchers.Main,
									function = { newDataItem ->
										newDataItem?.apply {
											this.isChecked = isChecked
											val newChildSelection = isChecked ?: false
											childList = childList.map { if (it.isSelected != newChildSelection) @Suppress("UNCHECKED_CAST") (it.copyDataItem() as C).apply { isSelected = newChildSelection } else it }.toMutableList()
										}
										newDataItem
									}
								)
						}
					}
					// One notification for the whole pass, because the per-item notifications are
					// off in this mode.
					adapter.notifyDataChanged()
				}
			}
		}
	}

	/**
	 * In multi-select mode, matching children have isSelected flipped, not set to a given value.
	 */
	override suspend fun toggle(predicate: (DataItem) -> Boolean, notifyChange: Boolean) {
		withContext(adapter.dispatcher) {

			if (multiSelectEnabled) {
				adapter.setChildItem(
					predicate = { (allowDeselection || !it.isSelected) && predicate(it) },
					notifyChange = notifyChange,
					onComplete = null,
					function = { it?.apply { isSelected = !isSelected } }
				)
			} else {
				// The stored list holds the parents: their children are walked in the flattened list.
				adapter.getDataList(dispatcher = adapter.dispatcher) { parents -> adapter.flattenDataList(parents, adapter.dispatcher) { dataList ->
					for (dataItem in dataList) {
						when {
							// In single-select mode, every selected child that fails the predicate
							// is deselected, so only matches can stay selected.
							dataItem is ChildDataItem && dataItem.isSelected && !predicate(dataItem) ->
								adapter.setChildItem(
									identifier = dataItem.identifier,
									notifyChange = notifyChange,
									function = {
										it?.apply { isSelected = false } ?: @Suppress("UNCHECKED_CAST") (dataItem.copyDataItem() as C)
											.apply { isSelected = false }
									}
								)
							// With allowDeselection, matching a selected child flips it off, so
							// toggling twice restores it.
							dataItem is ChildDataItem && (allowDeselection || !dataItem.isSelected) && predicate(dataItem) ->
								adapter.setChildItem(
									identifier = dataItem.identifier,
									notifyChange = notifyChange,
									function = {
										it?.apply { isSelected = !isSelected } ?: @Suppress("UNCHECKED_CAST") (dataItem.copyDataItem() as C)
											.apply { isSelected = !isSelected }
									}
								)
						}
					}
					adapter.notifyDataChanged()
				} }
			}
		}
	}
}
