/*
 * Reusable callback that starts loading on whichever LoadingDialog it receives.
 */
package si.peldero.facility.common

import si.peldero.facility.common.dialog.LoadingDialog

internal object LoadingStarter : (LoadingDialog) -> Unit {
    override fun invoke(loadingDialog: LoadingDialog) {
        loadingDialog.startLoading()
    }

}
