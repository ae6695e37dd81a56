/*
 * Subclasses the zxing-android-embedded CaptureActivity without overriding anything.
 */
package si.peldero.facility.login

import com.journeyapps.barcodescanner.CaptureActivity

class CustomCaptureActivity : CaptureActivity()
