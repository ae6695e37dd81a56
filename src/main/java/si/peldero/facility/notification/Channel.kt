/*
 * Describes an Android notification channel whose settings come from Gson fields and are then
 * adjusted for a given notification and recipient. The id, name and description strings are
 * derived from those settings, so each distinct combination of settings yields its own channel
 * identity. A caller runs init after deserialization: it sets sound and importance, fills a
 * missing light color, and then rebuilds the derived strings from the final values.
 */
package si.peldero.facility.notification

import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import si.peldero.common.utils.StringUtils
import si.peldero.facility.R
import si.peldero.facility.util.NotificationSound

class Channel() {

	@SerializedName("importance")
	@Expose
	var importance = 3

	@SerializedName("sound")
	@Expose
	var sound: String? = NotificationSound.System.sound

	@SerializedName("enable_lights")
	@Expose
	var enableLights = true

	@SerializedName("light_color")
	@Expose
	var lightColor: String? = null

	@SerializedName("enable_vibration")
	@Expose
	var enableVibration = true

	@SerializedName("vibration_pattern")
	@Expose
	var vibrationPattern: LongArray? = longArrayOf(0, 1000, 500, 1000)

	@SerializedName("bypass_dnd")
	@Expose
	var bypassDnd = true

	/**
	 * These initializers sit after the serialized fields so those fields already hold their
	 * defaults when the strings are built; Gson-assigned values are only reflected after init
	 * rebuilds them.
	 */
	var id: String = idFromData()
	var name: String = nameFromData()
	var description: String = descriptionFromData()

	/**
	 * The steps run in this order because the derived strings at the end must see the final sound,
	 * importance and light color.
	 */
	fun init(context: Context, notification: Notification, info: RecipientInfo?, useDefault: Boolean) {
		if (info != null) {
			// Sound is only touched when recipient info is given; a ringType that matches no
			// NotificationSound falls back to the System sound.
			sound = NotificationSound.values().firstOrNull { it.sound == info.ringType }?.sound ?: NotificationSound.System.sound
		}
		importance = NotificationUtil.getNotificationImportance(notification, useDefault)

		// Clamps to the platform range, e.g. a computed importance of 7 becomes IMPORTANCE_MAX and
		// 0 becomes IMPORTANCE_MIN.
		if (importance < NotificationManager.IMPORTANCE_MIN) {
			importance = NotificationManager.IMPORTANCE_MIN
		} else if (importance > NotificationManager.IMPORTANCE_MAX) {
			importance = NotificationManager.IMPORTANCE_MAX
		}

		if (lightColor == null) {
			// toHexString gives the raw ARGB int, so an opaque color yields eight hex digits
			// starting with the alpha byte "ff".
			lightColor = "#${Integer.toHexString(ContextCompat.getColor(context, R.color.blue_dark))}"
		}
		// Recomputed here because the values set at construction reflect only the defaults, not
		// the updated fields.
		id = idFromData()
		name = nameFromData()
		description = descriptionFromData()
	}

	// The channel id encodes all channel settings
	private fun idFromData() = Uri.Builder()
		.scheme(ContentResolver.SCHEME_CONTENT)
		.authority("si.peldero.facility")
		.appendPath("notifications")
		.appendPath("channel")
		.appendQueryParameter("importance", "$importance")
		.appendQueryParameter("sound", sound)
		.appendQueryParameter("enableLights", "$enableLights")
		.appendQueryParameter("lightColor", lightColor)
		.appendQueryParameter("enableVibration", "$enableVibration")
		.appendQueryParameter("vibrationPattern", vibrationPattern.contentToString())
		.appendQueryParameter("bypassDnd", "$bypassDnd")
		.build().toString()

	/**
	 * Only importance and sound appear in the name, so channels that differ in other settings
	 * share a name but not an id.
	 */
	private fun nameFromData() = "Channel: $importance-'$sound'"

	private fun descriptionFromData() =
		"Channel with parameters:${StringUtils.SEPARATOR}- importance: $importance${StringUtils.SEPARATOR}- sound: '$sound'" +
				"${StringUtils.SEPARATOR}- enableLights: $enableLights${StringUtils.SEPARATOR}- lightColor: " +
				"'$lightColor'${StringUtils.SEPARATOR}- enableVibration: $enableVibration${StringUtils.SEPARATOR}- vibrationPattern: ${vibrationPattern.contentToString()}" +
				"${StringUtils.SEPARATOR}- bypassDnd: $bypassDnd"

	override fun toString(): String {
		return "id: '$id'; importance: '$importance'; sound: '$sound'"
	}
}
