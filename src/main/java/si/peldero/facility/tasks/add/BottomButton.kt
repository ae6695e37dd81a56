/*
 * Holds one row button's view id, label, icon resource and tap action.
 */
package si.peldero.facility.tasks.add

data class BottomButton (val id: Int, val title: String, val iconRes: Int, val onClick: () -> Unit)
