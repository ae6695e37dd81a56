/*
 * Turns the device torch on and off from one process-wide object, using the CameraManager torch
 * API on Android M and later and the old Camera API before that. enable and disable call toggle
 * only when isEnabled differs from the wanted state, so they depend on that flag matching the real
 * torch. Each path stores the new state and reports it to the single listener, and any exception
 * resets the state to off and reports false.
 */
package si.peldero.facility.util

import android.content.Context
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import si.peldero.common.utils.LogError

object FlashlightUtils {

    private var isEnabled: Boolean = false
    private var mListener: ((Boolean) -> Unit)? = null
    @Suppress("DEPRECATION")
    private var compatCamera: Camera? = null

    fun isFlashEnabled(): Boolean {
        return isEnabled
    }

    fun setFlashModeListener(listener: ((Boolean) -> Unit)?) {
        mListener = listener
    }

    fun removeFlashModeListener() {
        mListener = null
    }

    fun enable(context: Context): Unit? {
        return if (!isEnabled) toggle(context) else Unit
    }

    fun disable(context: Context): Unit? {
        return if (isEnabled) toggle(context) else Unit
    }

    /**
     * Returns Unit, or null only when an exception is caught and no listener is set, because the
     * catch block yields the result of the listener call.
     */
    fun toggle(context: Context): Unit? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                toggleTorch(context)
            } else {
                toggleTorchCompat()
            }
        } catch (e: Exception) {
            LogError(e, "FlashlightUtils")
            isEnabled = false
            mListener?.invoke(false)
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun toggleTorch(context: Context) {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return

        val cameraId = manager.cameraIdList.first()
        // Handler() binds to the calling thread's Looper, so this path must run on a thread that
        // has one, and the callback runs there.
        manager.registerTorchCallback(object : CameraManager.TorchCallback() {
            override fun onTorchModeChanged(camId: String, enabled: Boolean) {
                isEnabled = enabled
                // Removing the callback first keeps the change that setTorchMode causes from
                // arriving here and flipping the torch again.
                manager.unregisterTorchCallback(this)

                if (camId == cameraId) {
                    // Inverts the reported state: a report of false for the first camera stores
                    // true and turns the torch on.
                    isEnabled = !enabled
                    manager.setTorchMode(cameraId, isEnabled)
                    mListener?.invoke(isEnabled)
                }
            }
        }, Handler())
    }

    @Suppress("DEPRECATION")
    private fun toggleTorchCompat() {
        // Reuses the camera kept open while the torch is on; turning off releases it and clears
        // the field, so the next toggle opens a new one.
        val camera = compatCamera ?: Camera.open()
        val params = camera.parameters
        isEnabled = params.flashMode != Camera.Parameters.FLASH_MODE_TORCH

        params.flashMode = if (isEnabled) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        camera.parameters = params
        if (isEnabled) {
            camera.startPreview()
            compatCamera = camera
        } else {
            camera.stopPreview()
            camera.release()
            compatCamera = null
        }
        mListener?.invoke(isEnabled)
    }
}
