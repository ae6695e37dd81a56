/*
 * Holds one stateless helper; each call creates its own bitmap and recycles it.
 */
package si.peldero.facility

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File

/**
 * Saves what the activity's window shows as an image file.
 */
object ScreenshotLib {

    /**
     * Draws the window's decor view into a bitmap and writes it to file as JPEG.
     */
    fun takeScreenshot(activity: Activity, file: File) {
        val view = activity.window.decorView.rootView
        // createBitmap needs a width and height above zero, so the view must already be laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // JPEG quality 90; use closes the stream even if compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The bitmap is unusable after this.
        bitmap.recycle()
    }
}
