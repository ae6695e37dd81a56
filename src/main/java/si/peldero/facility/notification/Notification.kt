/*
 * Models a notification as Gson maps it, with its type, parameters, per-language messages,
 * recipients and display metadata. init fills the metadata from a given notification and
 * recipient, then pulls a data id from the HTML of the first message into parameters.
 */
package si.peldero.facility.notification

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.sql.Timestamp
import org.jsoup.Jsoup
import timber.log.Timber

class Notification() {
	@SerializedName("id")
	@Expose
	var id = 0

	/**
	 * Defaults to the current time in java.sql.Timestamp string form.
	 */
	@SerializedName("created")
	@Expose
	var created: String = Timestamp(System.currentTimeMillis()).toString()

	@SerializedName("posted")
	@Expose
	var posted: String? = null

	@SerializedName("notification_type")
	@Expose
	var notificationType: String = NotificationType.System.type

	@SerializedName("parameters")
	@Expose
	var parameters: Parameters = Parameters()

	@SerializedName("facility_title")
	@Expose
	var facilityTitle: String = ""

	@SerializedName("lang_messages")
	@Expose
	var langMessages: Map<String, String> = mapOf()

	@SerializedName("recipients")
	@Expose
	var recipients: Array<RecipientInfo> = arrayOf()

	@SerializedName("meta_data")
	@Expose
	var metaData: MetaData = MetaData()

	/**
	 * The metadata is derived from the notification argument, which need not be this instance,
	 * while parseDataId reads this instance's own messages.
	 */
	fun init(context: Context, notification: Notification, info: RecipientInfo?, useDefault: Boolean) {
		metaData.init(context, notification, info, useDefault)
		parseDataId()
	}

	override fun toString(): String {
		return "id: $id; created: '$created'; notificationType: '$notificationType'; facilityTitle: '$facilityTitle'; metaData: {$metaData}; langMessages: $langMessages; parameters: $parameters;"
	}

	/**
	 * Falls back to the first message in map order, or null when there are no messages.
	 */
	fun getMessage(languageId: String) = langMessages[languageId] ?: langMessages.values.firstOrNull()

	/**
	 * Reads data-id from the first body element with data-reference "metas"; any exception is
	 * logged and parameters.dataId is left unchanged.
	 */
	private fun parseDataId() {
		try {
			val dataId = Jsoup.parse(langMessages.values.firstOrNull())
				?.body()?.getElementsByAttributeValue("data-reference", "metas")?.first()?.attr("data-id")
			parameters.dataId = dataId
		} catch (ex: Exception) {
			Timber.e(ex)
		}
	}
}
