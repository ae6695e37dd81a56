/*
 * Applies styleResId, FullScreenDialogStyle unless overridden, in onCreate, which runs before the
 * dialog is built, as setStyle requires.
 */
package si.peldero.facility.common.dialog

import android.os.Bundle
import si.peldero.facility.R

abstract class FlexFullscreenDialog : LoadingDialog() {

    open val styleResId: Int
        get() = R.style.FullScreenDialogStyle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, styleResId)
    }
}
