/*
 * Full-screen dialog that the back press can cancel; its second button only closes it, while its
 * third button also finishes the hosting activity.
 */
package si.peldero.facility.common

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexFullscreenDialog

class ShakeFeatureFullScreenDialog : FlexFullscreenDialog() {

    override val layoutResId = R.layout.describe_new_feature_dialog_big_layout

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = true
        requireView().findViewById<AppCompatButton>(R.id.second_button).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<AppCompatButton>(R.id.third_button).setOnClickListener {
            dismiss()
            // The safe call means a detached dialog just dismisses without finishing anything.
            activity?.finish()
        }
    }
}
