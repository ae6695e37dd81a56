/*
 * Back-press handler that consumes the press and does nothing while enabled.
 */
package si.peldero.facility.migration.ui

import androidx.activity.OnBackPressedCallback

class MigrationBackCallback(enabled: Boolean) : OnBackPressedCallback(enabled) {

    override fun handleOnBackPressed() {
        // Do nothing
    }
}
