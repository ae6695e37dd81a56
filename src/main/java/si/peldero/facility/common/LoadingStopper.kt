/*
 * Reusable callback that stops loading on whichever LoadingDialog it receives.
 */
package si.peldero.facility.common

import si.peldero.facility.common.dialog.LoadingDialog

internal object LoadingStopper : (LoadingDialog) -> Unit {
    override fun invoke(loadingDialog: LoadingDialog) {
        loadingDialog.stopLoading()
    }

}
