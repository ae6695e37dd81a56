/*
 * Holds the state for the add-comment row: whether entry is enabled and which hint to show.
 * updateItem refills these fields in place from the assignment and returns the same instance.
 * newItem builds an instance with only a view type and then runs updateItem, so creation and later
 * refreshes share one setup path.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.Context
import si.peldero.common.models.Assignment
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractSortableItem

internal data class AssignmentDetailedCommentAddNewItem(
  var addCommentEnabled: Boolean = false,
  var hintText: String? = null,
  override val viewType: Int,
  override var sortOrder: Int? = AbstractSortableItem.SORT_ORDER_DEFAULT
): AbstractSortableItem<Int>() {

  /**
   * Returns a separate instance with the same field values, so later in-place updateItem calls
   * leave the copy unchanged.
   */
  override fun copyData(): AssignmentDetailedCommentAddNewItem = copy()

  /**
   * An empty list means this row contributes no text to search.
   */
  override fun getSearchValues(): List<String> = listOf()

  /**
   * Mutates this instance rather than building a new one; sortOrder defaults to the current value,
   * so callers can omit it to keep the row's position.
   */
  fun updateItem(context: Context, assignment: Assignment, sortOrder: Int? = this.sortOrder): AssignmentDetailedCommentAddNewItem {
    addCommentEnabled = assignment.canEditAssignment()

    hintText = TranslationUtil.getString(context, R.string.add_comment)

    this.sortOrder = sortOrder

    return this
  }

  companion object {
    fun newItem(context: Context, assignment: Assignment, viewType: Int, sortOrder: Int?): AssignmentDetailedCommentAddNewItem {
      return AssignmentDetailedCommentAddNewItem(viewType = viewType).updateItem(context, assignment, sortOrder)
    }
  }
}
