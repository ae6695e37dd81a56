/*
 * Names the keys under which app state is kept in Android SharedPreferences, and reads and writes
 * that state through extension functions. Keys come in two sets, the SharedPrefConst object and
 * top-level constants, and many of them carry the same strings, so both sets address the same
 * stored entries. Save functions write through edit {}, which applies asynchronously, while the
 * login-account functions commit synchronously. Most getters fall back to a default when a key is
 * missing, but the user id and user group id throw instead. Recent login accounts are kept as one
 * Gson JSON list, with the most recent first.
 */
package si.peldero.common.preferences

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Date
import si.peldero.common.models.common.LoginAccount
import si.peldero.common.utils.removeItemIf

/**
 * Several values here equal top-level constants below; for example PREF_LOGIN_ACCOUNTS and
 * PREF_LIST_OF_LOGIN_ACCOUNTS both hold "list_of_login_accounts", so either one reaches the same
 * stored entry.
 */
object SharedPrefConst {

    const val PREF_ACCESS_TOKEN = "access_token"
    const val PREF_ACCESS_TOKEN_EXPIRATION = "access_token_expiration"
    const val PREF_API_REALM = "pref_api_realm"
    const val PREF_SHOULD_LOGIN = "pref_should_login"
    const val PREF_APP_VERSION = "app_version"
    const val PREF_USER_LANG = "pref_user_lang"
    const val PREF_USER_LANG_ID = "pref_user_lang_id"
    const val PREF_CURRENCY_LOCALE_TAG = "pref_locale_currency"
    const val PREF_USER_LOCALE_TAG = "pref_time_date_locale"
    const val PREF_TIMEZONE = "pref_locale_timezone"
    const val PREF_USER_ID = "pref_user_id"
    const val PREF_USER_GROUP_ID = "pref_user_group_id"
    const val PREF_FIRST_NAME = "pref_first_name"
    const val PREF_LAST_NAME = "pref_last_name"
    const val PREF_DEVICE_ID = "pref_device_id"
    const val PREF_DEFAULT_FACILITY_NAME = "pref_default_facility_name"
    /**
     * The string names a default facility id and is the same key that getSelectedFacilityId reads
     * through PREF_DEFAULT_FACILITY_ID.
     */
    const val PREF_SELECTED_FACILITY_ID = "pref_default_facility_id"
    const val PREF_FIRESTORE_REALM = "pref_firestore_realm"
    const val PREF_REALM_URL = "pref_realm_url"
    const val PREF_REALM_ICON_URL = "pref_realm_icon_url"
    const val PREF_LAST_TIME_ONLINE = "last_time_online"
    /**
     * Stored sync times are found only under this exact text, so changing the spelling would leave
     * earlier values unreadable.
     */
    const val PREF_LAST_TIME_FIRESTORE_SYNCED = "last_time_firestore_sinced"
    const val PREF_LAST_TIME_SMALL_DIALOG_SHOWN = "last_time_small_dialog_shown"
    const val PREF_LAST_LOGIN_DATE = "last_login_date"
    const val PREF_DEV_SEE_IDS = "see_all_ids"
    const val PREF_DEV_SEE_DETAILS = "see_details_info"
    const val PREF_DEV_SEE_SYNC_STATE = "see_sync_flags"
    const val PREF_DEV_CAN_SEE_OPTIONS = "dev_can_see_options"
    const val PREF_DEV_WRITE_SPACE_LOGS = "dev_write_space_logs"
    const val PREF_DEV_WRITE_ASSIGNMENT_LOGS = "dev_write_assignment_logs"
    const val PREF_FILE_REQUEST_DATA = "file_request_data"
    const val PREF_CONSUMPTION_MINIBAR_RESERVATION = "pref_show_reservations_in_minibar_consumption"
    const val PREF_ATTACHMENT_UNSENT = "unsent_attachments"
    const val PREF_UUID = "pref_uuid"
    const val PREF_IS_CLOUD_API = "pref_is_cloud_api"
    const val PERMISSIONS_DENIED = "permissions_were_denied"
    const val PREF_CACHE_CLEARED_DATE = "cache_cleared_date"
    const val PREF_LOGIN_ACCOUNTS = "list_of_login_accounts"
    const val PREF_USERS_USED_SHAKE_FEATURE = "users_that_were_shown_shake_dialog"
    const val PREF_LOG_FILE_NAME = "log_file_name"
    const val PREF_APP_PAUSED_TIMESTAMP_SECONDS = "PREF_APP_PAUSED_TIMESTAMP_SECONDS"
    const val PREF_APP_RESUMED_TIMESTAMP_SECONDS = "PREF_APP_RESUMED_TIMESTAMP_SECONDS"
    const val PREF_USERNAME_LOGIN = "login_username"
    const val PREF_HAS_MULTIPLE_REALMS = "has_multiple_realms"
    const val ALL_REALMS = "pref_all_realms"

    const val PREF_V2_APP_LOCKED_DEPRECATED_MIGRATION = "pref_app_locked"
}

/**
 * These are the keys the extension functions below use, and each must match, character for
 * character, the string the value was written under.
 */
const val PREF_API_REALM = "pref_api_realm"
const val PREF_API_REALM_URL = "pref_realm_url"

const val PREF_IS_CLOUD_API = "pref_is_cloud_api"
const val PREF_UUID = "pref_uuid"
const val PREF_USERNAME_LOGIN = "login_username"
const val PREF_REALM_ICON_URL = "pref_realm_icon_url"
const val PREF_USER_ID = "pref_user_id"
const val PREF_USER_GROUP_ID = "pref_user_group_id"
const val PREF_FIRESTORE_REALM = "pref_firestore_realm"
const val PREF_LANGUAGE_LOCALE = "pref_user_lang"
const val PREF_LANGUAGE_ID = "pref_user_lang_id"
const val PREF_SHOULD_LOGIN = "pref_should_login"
const val PREF_DEFAULT_FACILITY_ID = "pref_default_facility_id"
const val PREF_DEFAULT_FACILITY_NAME = "pref_default_facility_name"
const val PREF_ACCESS_TOKEN = "access_token"
const val PREF_ACCESS_TOKEN_EXPIRATION = "access_token_expiration"
const val PREF_DEVICE_ID = "pref_device_id"
const val PREF_APP_VERSION = "app_version"

// Shared Preferences > Login/Logout
const val PREF_LAST_LOGIN_DATE = "last_login_date"
/**
 * The name differs from the stored string; this key holds the timestamp that
 * saveTimeSinceDialogPopup writes and timeSinceLastShownDialog reads.
 */
const val PREF_SHOW_SMALL_DIALOG_TOO_LONG = "last_time_small_dialog_shown"
const val PREF_LAST_TIME_ONLINE = "last_time_online"

const val PREF_APP_PAUSED_TIMESTAMP_SECONDS = "PREF_APP_PAUSED_TIMESTAMP_SECONDS"
const val PREF_APP_RESUMED_TIMESTAMP_SECONDS = "PREF_APP_RESUMED_TIMESTAMP_SECONDS"

// Last Firestore Sync Time
const val PREF_LAST_TIME_FIRESTORE_SYNCED = "last_time_firestore_sinced"

//list of account for recent login accounts
const val PREF_LIST_OF_LOGIN_ACCOUNTS = "list_of_login_accounts"

//Developer options
const val PREF_DEV_SHOW_OPTIONS = "dev_can_see_options"
const val PREF_DEV_SEE_ALL_SYNC_STATES = "see_sync_flags"
const val PREF_DEV_SEE_ALL_IDS = "see_all_ids"
const val PREF_DEV_SEE_DETAILS = "see_details_info"
const val PREF_DEV_WRITE_SPACE_LOGS = "dev_write_space_logs"
const val PREF_DEV_WRITE_ASSIGNMENT_LOGS = "dev_write_assignment_logs"

//SchedulerNotification
const val PREF_SCHEDULER_NOTIFICATION = "users_that_were_shown_shake_dialog"

const val PREF_CLEARED_CACHE_DATE = "cache_cleared_date"

/**
 * Ids are kept as decimal strings, so 42 matches "42"; when nothing is stored, the empty default
 * set gives false.
 */
fun SharedPreferences.wasUserAlreadyShownShakeDialog(currUserId: Long): Boolean {
	val users = getStringSet(PREF_SCHEDULER_NOTIFICATION, setOf())
	return users?.contains(currUserId.toString()) ?: false
}

fun SharedPreferences.saveNewUserThatSawShakeDialog(currUserId: Long) {
	// Copy the stored set; the instance returned by getStringSet must not be modified
	val users = getStringSet(PREF_SCHEDULER_NOTIFICATION, mutableSetOf())?.toMutableSet() ?: mutableSetOf()
	// Because this is a set, adding an id that is already present leaves it as it was, so repeated
	// calls store the same set.
	users.add(currUserId.toString())
	// edit without commit uses apply(), so readers of this SharedPreferences see the change at
	// once while the disk write finishes later.
	edit {
		putStringSet(PREF_SCHEDULER_NOTIFICATION, users)
	}
}

/**
 * timeSinceLastShownDialog subtracts this value from System.currentTimeMillis(), so it is read as
 * epoch milliseconds.
 */
fun SharedPreferences.saveTimeSinceDialogPopup(time: Long) {
	edit {
		putLong(PREF_SHOW_SMALL_DIALOG_TOO_LONG, time)
	}
}

/**
 * getOnlineTime and timeSinceLastTimeOnline read this value back, and timeSinceLastTimeOnline
 * subtracts it from System.currentTimeMillis().
 */
fun SharedPreferences.saveOnlineTime(time: Long) {
	edit {
		putLong(PREF_LAST_TIME_ONLINE, time)
	}
}

/**
 * lastLoginTime reads this value back and gives -1 when no login time was ever saved.
 */
fun SharedPreferences.saveLoginTime(time: Long) {
	edit {
		putLong(PREF_LAST_LOGIN_DATE, time)
	}
}


/**
 * Each developer flag is stored under its own key, and the matching getters further down return
 * false when the flag is unset.
 */
fun SharedPreferences.saveSeeDetails(seeDetails: Boolean) {
	edit {
		putBoolean(PREF_DEV_SEE_DETAILS, seeDetails)
	}
}

fun SharedPreferences.saveDevWriteAssignmentLogs(writeLogs: Boolean) {
	edit {
		putBoolean(PREF_DEV_WRITE_ASSIGNMENT_LOGS, writeLogs)
	}
}

fun SharedPreferences.saveDevWriteSpaceLogs(writeSpaceLogs: Boolean) {
	edit {
		putBoolean(PREF_DEV_WRITE_SPACE_LOGS, writeSpaceLogs)
	}
}

fun SharedPreferences.saveDevSeeIds(currentState: Boolean) {
	edit {
		putBoolean(PREF_DEV_SEE_ALL_IDS, currentState)
	}
}

fun SharedPreferences.saveDevSeeSyncState(currentState: Boolean) {
	edit {
		putBoolean(PREF_DEV_SEE_ALL_SYNC_STATES, currentState)
	}
}

fun SharedPreferences.saveCanSeeDevOptions(canSeeDevOptions: Boolean) {
	edit {
		putBoolean(PREF_DEV_SHOW_OPTIONS, canSeeDevOptions)
	}
}

/**
 * getFirestoreSyncedTime and timeSinceLastFirestoreSynced read this timestamp back.
 */
fun SharedPreferences.saveFirestoreSyncedTime(time: Long) {
	edit {
		putLong(PREF_LAST_TIME_FIRESTORE_SYNCED, time)
	}
}

fun SharedPreferences.saveClearedCacheDate(time: Long) {
	edit {
		putLong(PREF_CLEARED_CACHE_DATE, time)
	}
}

fun SharedPreferences.saveAppVersion(appVersion: String) {
	edit {
		putString(PREF_APP_VERSION, appVersion)
	}
}

/**
 * Values are stored exactly as given; the paused and resumed getters return 0 when nothing was
 * saved.
 */
fun SharedPreferences.saveAppResumedSeconds(seconds: Long) {
	edit {
		putLong(PREF_APP_RESUMED_TIMESTAMP_SECONDS, seconds)
	}
}

fun SharedPreferences.saveAppPausedSeconds(seconds: Long) {
	edit {
		putLong(PREF_APP_PAUSED_TIMESTAMP_SECONDS, seconds)
	}
}

/**
 * A missing version reads as an empty string, and the elvis turns a null return into an empty
 * string as well.
 */
fun SharedPreferences.getAppVersion() = getString(PREF_APP_VERSION, "") ?: ""

fun SharedPreferences.getAppPausedTimestampSeconds() = getLong(PREF_APP_PAUSED_TIMESTAMP_SECONDS, 0L)

fun SharedPreferences.getAppResumedTimestampSeconds() = getLong(PREF_APP_RESUMED_TIMESTAMP_SECONDS, 0L)

fun SharedPreferences.getDeveloperOptionWriteAssignmentLogs() = getBoolean(PREF_DEV_WRITE_ASSIGNMENT_LOGS, false)

fun SharedPreferences.getDeveloperOptionWriteSpaceLogs() = getBoolean(PREF_DEV_WRITE_SPACE_LOGS, false)

fun SharedPreferences.getDeveloperOptionSeeSyncState() = getBoolean(PREF_DEV_SEE_ALL_SYNC_STATES, false)

fun SharedPreferences.getDeveloperOptionSeeIds() = getBoolean(PREF_DEV_SEE_ALL_IDS, false)

fun SharedPreferences.getIsDevOptionsVisible() = getBoolean(PREF_DEV_SHOW_OPTIONS, false)

fun SharedPreferences.getDeveloperOptionSeeDetails() = getBoolean(PREF_DEV_SEE_DETAILS, false)

/**
 * When no sync time is stored, this returns the current time, so the caller sees a sync that
 * happened just now.
 */
fun SharedPreferences.getFirestoreSyncedTime() = getLong(PREF_LAST_TIME_FIRESTORE_SYNCED, System.currentTimeMillis())

/**
 * Like the sync time, a missing online time reads as the current moment.
 */
fun SharedPreferences.getOnlineTime() = getLong(PREF_LAST_TIME_ONLINE, System.currentTimeMillis())

/**
 * A value of -1 means the cache-cleared date was never saved.
 */
val SharedPreferences.clearedCacheDate get() = getLong(PREF_CLEARED_CACHE_DATE, -1)

/**
 * For example, a stored 1_000 and a current time of 61_000 give 60_000 ms; with nothing stored the
 * default equals now, which gives 0.
 */
fun SharedPreferences.timeSinceLastTimeOnline(): Long {
	val currentTimeMillis = System.currentTimeMillis()
	return currentTimeMillis - getLong(PREF_LAST_TIME_ONLINE, currentTimeMillis)
}

fun SharedPreferences.isCloudAPI() = getBoolean(PREF_IS_CLOUD_API, false)

/**
 * This follows the same pattern as timeSinceLastTimeOnline, so it gives 0 when no sync was ever
 * recorded.
 */
fun SharedPreferences.timeSinceLastFirestoreSynced(): Long {
	val currentTimeMillis = System.currentTimeMillis()
	return currentTimeMillis - getLong(
			PREF_LAST_TIME_FIRESTORE_SYNCED, currentTimeMillis)
}

fun SharedPreferences.timeSinceLastShownDialog(): Long {
	val currentTimeMillis = System.currentTimeMillis()
	// With no stored dialog time the dialog counts as shown long ago.
	return currentTimeMillis - getLong(
			PREF_SHOW_SMALL_DIALOG_TOO_LONG, 0L)
}

/**
 * This gives -1L when no login was recorded.
 */
val SharedPreferences.lastLoginTime get() = getLong(PREF_LAST_LOGIN_DATE, -1L)

val SharedPreferences.uuid get() = getString(PREF_UUID, "") ?: ""

fun SharedPreferences.getApiRealm() = getString(PREF_API_REALM, "") ?: ""

fun SharedPreferences.getFirestoreRealm() = getString(PREF_FIRESTORE_REALM, "") ?: ""

/**
 * The realm and the stored realm URL are joined with a dot, so realm "r1" and URL "api.test" give
 * "r1.api.test"; with neither stored the result is ".".
 */
fun SharedPreferences.getApiUrl() = "${getApiRealm()}.${getString(PREF_API_REALM_URL, "")}"

fun SharedPreferences.getLoginUsername() = getString(PREF_USERNAME_LOGIN, "") ?: ""

/**
 * Unlike the other string getters here, this one returns null when no icon URL is stored.
 */
fun SharedPreferences.getLoginRealmIcon() = getString(PREF_REALM_ICON_URL, null)

fun SharedPreferences.getAccessToken() = getString(PREF_ACCESS_TOKEN, "") ?: ""

/**
 * The group id is stored as a string and parsed with toLongOrNull, so "12" gives 12.
 */
val SharedPreferences.userGroupId: Long
	get() {
		val raw = getString(PREF_USER_GROUP_ID, "")
		// A missing, blank or non-numeric value throws a plain Throwable rather than an Exception,
		// so catch (e: Exception) does not catch it.
		return raw?.toLongOrNull() ?: throw Throwable("User group ID must not be blank or null")
	}

fun SharedPreferences.getDeviceId(): String =
	getString(PREF_DEVICE_ID, "") ?: ""

/**
 * The stored value is checked in turn for a present key, a non-null string, non-blank text, a
 * number and a value above zero; "7" returns 7, while "0" throws the invalid-id message.
 */
fun SharedPreferences.getUserId(): Long {
	if (!contains(PREF_USER_ID))
		throw Exception("user id does not exists")
	val rawUserId = getString(PREF_USER_ID, "")
			?: throw Exception("user id is null")
	if (rawUserId.isBlank())
		throw Exception("user id is blank")
	// Non-numeric text such as "abc" throws NumberFormatException here instead of one of the
	// messages above.
	val userId = rawUserId.toLong()
	if (userId <= 0)
		throw Exception("user id [$userId] is invalid")
	return userId
}

/**
 * With no saved expiration this gives Date(0), the epoch start, so any comparison with the current
 * time treats the token as already past.
 */
fun SharedPreferences.getAccessTokenExpiration() = Date(getLong(PREF_ACCESS_TOKEN_EXPIRATION, 0L))

/**
 * Only the key's presence is checked, so a stored empty realm still counts.
 */
fun SharedPreferences.hasRealm() = contains(PREF_API_REALM)

fun SharedPreferences.shouldLogin() = getBoolean(PREF_SHOULD_LOGIN, false)

/**
 * A value of -1L means no facility has been chosen.
 */
fun SharedPreferences.getSelectedFacilityId() = getLong(PREF_DEFAULT_FACILITY_ID, -1L)

fun SharedPreferences.getDefaultFacilityName() = getString(PREF_DEFAULT_FACILITY_NAME, "") ?: ""

/**
 * All four must hold: the realm, access-token and Firestore-realm keys are present and the
 * should-login flag is true; empty stored strings still pass the presence checks.
 */
fun SharedPreferences.hasRealmAndAccessToken() =
		hasRealm() && contains(PREF_ACCESS_TOKEN) &&
				contains(PREF_FIRESTORE_REALM) &&
				shouldLogin()

/**
 * Without a stored value, the locale defaults to "en" and the language id to "1".
 */
fun SharedPreferences.getLanguageLocale() = getString(PREF_LANGUAGE_LOCALE, "en") ?: "en"

fun SharedPreferences.getLanguageId(): String = getString(PREF_LANGUAGE_ID, "1") ?: "1"

/**
 * The stored JSON is parsed with a TypeToken for List<LoginAccount>; when no entry exists the JSON
 * is null, fromJson returns null and the result is an empty list.
 */
fun SharedPreferences.getLoginAccounts(): List<LoginAccount>{
	val gson = Gson()

	val type: Type? = object : TypeToken<List<LoginAccount>>() {}.type

	val json = getString(PREF_LIST_OF_LOGIN_ACCOUNTS, null)

	// If the stored JSON is malformed, fromJson throws, and the exception reaches the caller.
	val list = gson.fromJson<Any>(json, type) as? List<LoginAccount>

	return list?.toMutableList() ?: mutableListOf()
}

/**
 * The list is kept with the most recent entry first, matching on both realm and username; a new
 * pair goes in at index 0 and an existing one moves to the front, so [A,B,C] with B becomes
 * [B,A,C]; an empty username changes nothing.
 */
fun SharedPreferences.addAccount(realm: String, username: String){
	if (username.isNotEmpty()) {
		val gson = Gson()
		val list = getLoginAccounts().toMutableList()
		if (list.none { it.realm == realm && it.username == username }) {
			list.add(
				0,
				LoginAccount(username, realm)
			)
			// commit = true writes synchronously, so the updated list is stored before the
			// function returns.
			edit(commit = true) {
				putString(PREF_LIST_OF_LOGIN_ACCOUNTS, gson.toJson(list))
			}
		} else {
			val item = list.firstOrNull { it.realm == realm && it.username == username }
			if (item != null) {
				// Removing the entry and putting it back at index 0 moves it to the front without
				// changing the list size.
				list.remove(item)
				list.add(
					0,
					item
				)
				edit(commit = true) {
					putString(PREF_LIST_OF_LOGIN_ACCOUNTS, gson.toJson(list))
				}
			}
		}
	}
}

/**
 * The list is rewritten only when some entry matches both realm and username, and removeItemIf
 * gets that same predicate; with no match the stored list stays untouched.
 */
fun SharedPreferences.removeAccount(realm: String, username: String) {
	val gson = Gson()
	val list = getLoginAccounts().toMutableList()
	if (list.any { it.realm == realm && it.username == username }) {
		list.removeItemIf {
				it.realm == realm && it.username == username
		}
		edit(commit = true) {
			putString(PREF_LIST_OF_LOGIN_ACCOUNTS, gson.toJson(list))
		}
	}
}

/**
 * The current API realm is compared with each account's realm; an empty account list gives false.
 */
fun SharedPreferences.loginAccountsContainRealm(): Boolean =
	getLoginAccounts().any { it.realm == getApiRealm() }

// Receiver-first forms of the accessors most callers read as getX(prefs); each one only forwards.
@JvmName("userIdOf") fun getUserId(prefs: SharedPreferences) = prefs.getUserId()
/**
 * The extension getX() and the top-level getX(prefs) would compile to the same static JVM method
 * with a SharedPreferences parameter, so the distinct JvmName on each wrapper avoids that
 * signature clash.
 */
@JvmName("languageIdOf") fun getLanguageId(prefs: SharedPreferences) = prefs.getLanguageId()
@JvmName("selectedFacilityIdOf") fun getSelectedFacilityId(prefs: SharedPreferences) = prefs.getSelectedFacilityId()
@JvmName("accessTokenOf") fun getAccessToken(prefs: SharedPreferences) = prefs.getAccessToken()
@JvmName("deviceIdOf") fun getDeviceId(prefs: SharedPreferences) = prefs.getDeviceId()
@JvmName("appVersionOf") fun getAppVersion(prefs: SharedPreferences) = prefs.getAppVersion()
@JvmName("loginUsernameOf") fun getLoginUsername(prefs: SharedPreferences) = prefs.getLoginUsername()
@JvmName("firestoreRealmOf") fun getFirestoreRealm(prefs: SharedPreferences) = prefs.getFirestoreRealm()
@JvmName("apiRealmOf") fun getApiRealm(prefs: SharedPreferences) = prefs.getApiRealm()
@JvmName("apiUrlOf") fun getApiUrl(prefs: SharedPreferences) = prefs.getApiUrl()
@JvmName("developerOptionSeeIdsOf") fun getDeveloperOptionSeeIds(prefs: SharedPreferences) = prefs.getDeveloperOptionSeeIds()
@JvmName("developerOptionSeeSyncStateOf") fun getDeveloperOptionSeeSyncState(prefs: SharedPreferences) = prefs.getDeveloperOptionSeeSyncState()
@JvmName("developerOptionSeeDetailsOf") fun getDeveloperOptionSeeDetails(prefs: SharedPreferences) = prefs.getDeveloperOptionSeeDetails()
@JvmName("developerOptionWriteSpaceLogsOf") fun getDeveloperOptionWriteSpaceLogs(prefs: SharedPreferences) = prefs.getDeveloperOptionWriteSpaceLogs()
@JvmName("developerOptionWriteAssignmentLogsOf") fun getDeveloperOptionWriteAssignmentLogs(prefs: SharedPreferences) = prefs.getDeveloperOptionWriteAssignmentLogs()
@JvmName("timeSinceLastFirestoreSyncedOf") fun timeSinceLastFirestoreSynced(prefs: SharedPreferences) = prefs.timeSinceLastFirestoreSynced()
@JvmName("saveTimeSinceDialogPopupOf") fun saveTimeSinceDialogPopup(prefs: SharedPreferences, time: Long) = prefs.saveTimeSinceDialogPopup(time)
