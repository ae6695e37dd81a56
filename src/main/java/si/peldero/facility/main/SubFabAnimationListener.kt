/*
 * When the sheet finishes closing, this detaches itself from the sheet and then runs the sub-FAB
 * click block, so later animation ends do not repeat it.
 */
package si.peldero.facility.main

import si.peldero.facility.ui.SheetLayout

class SubFabAnimationListener(private val subFabClickListener: MainActivity.SubFabClickListener) : SheetLayout.OnFabAnimationListener {
    override fun onFabAnimationEnd(sheetLayout: SheetLayout, isOpen: Boolean) {
        if (!isOpen) {
            sheetLayout.fabAnimationListener = null
            subFabClickListener.block()
        }
    }
}
