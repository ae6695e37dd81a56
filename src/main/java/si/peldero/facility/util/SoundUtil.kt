/*
 * Turns a NotificationSound into a Uri a notification can play: System gives the platform default,
 * every other choice gives an android.resource Uri built from its raw resource id, and null means
 * no playable sound could be built.
 */
package si.peldero.facility.util

import android.content.res.Resources
import android.net.Uri
import android.provider.Settings
import si.peldero.facility.R

object SoundUtil {

    /**
     * Same value that getUri returns for System.
     */
    val DEFAULT_NOTIFICATION_URI: Uri = Settings.System.DEFAULT_NOTIFICATION_URI

    fun getUri(resources: Resources, sound: NotificationSound): Uri? {

        if (NotificationSound.System == sound) {
            return Settings.System.DEFAULT_NOTIFICATION_URI
        }

        val rawId = getAssetResId(sound)
        // 0 marks a sound with no raw resource, as the else branch returns for any value the when
        // does not list; getUri then returns null.
        if (rawId == 0) return null

        return try {
            Uri.parse("android.resource://" + resources.getResourcePackageName(rawId) + "/" + rawId)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun getAssetResId(sound: NotificationSound): Int {
        return when (sound) {
            NotificationSound.Silent -> R.raw.sound_silent
            // Standard has no file of its own and plays the cleaning sound.
            NotificationSound.Standard,
            NotificationSound.Cleaning -> R.raw.sound_cleaning
            NotificationSound.Assignment -> R.raw.sound_assignment
            NotificationSound.AssignmentQuick -> R.raw.sound_assignment_quick
            NotificationSound.AssignmentQuickLong -> R.raw.sound_assignment_quick_long
            NotificationSound.AssignmentPriority -> R.raw.sound_assignment_priority
            NotificationSound.AssignmentPriorityLong -> R.raw.sound_assignment_priority_long
            NotificationSound.Sound01 -> R.raw.sound_01
            NotificationSound.Sound02 -> R.raw.sound_02
            NotificationSound.Sound03 -> R.raw.sound_03
            NotificationSound.Sound04 -> R.raw.sound_04
            NotificationSound.Sound05 -> R.raw.sound_05
            NotificationSound.Sound06 -> R.raw.sound_06
            NotificationSound.Sound07 -> R.raw.sound_07
            NotificationSound.Sound08 -> R.raw.sound_08
            NotificationSound.Sound09 -> R.raw.sound_09
            NotificationSound.Sound10 -> R.raw.sound_10
            NotificationSound.Sound11 -> R.raw.sound_11
            NotificationSound.Sound12 -> R.raw.sound_12
            NotificationSound.Sound13 -> R.raw.sound_13
            NotificationSound.Sound14 -> R.raw.sound_14
            else -> 0
        }
    }
}
