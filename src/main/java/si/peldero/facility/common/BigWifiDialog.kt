/*
 * Full-screen variant of the no-Wi-Fi dialog that cannot be cancelled. It can only be dismissed by
 * tapping the last-online text repeatedly.
 */
package si.peldero.facility.common

import android.os.Bundle
import android.view.View
import si.peldero.facility.R

class BigWifiDialog : SmallNoWifiDialog() {

    override val layoutResId: Int = R.layout.no_wifi_dialog_big_layout
    override val analyticsDismissEventKey: String = "FULL_SCREEN_NO_WIFI_DIALOG_DISMISS"

    private var tapCount = 0
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = false
        tapCount = 0
        // Repeated taps on the last-online text allow the dialog to be dismissed.
        lastTimeOnline?.setOnClickListener {
            // The count is checked before it is incremented, so onDismiss runs on the eleventh tap
            // and only on that tap.
            if (tapCount == 10) {
                isCancelable = true
                onDismiss()
            }
            tapCount += 1
        }
    }

    override fun onDestroyView() {
        // The click listener is removed when the view is destroyed.
        lastTimeOnline?.setOnClickListener(null)
        super.onDestroyView()
    }
}
