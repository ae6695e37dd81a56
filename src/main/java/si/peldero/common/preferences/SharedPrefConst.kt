package si.peldero.common.preferences

/**
 * These strings are persisted keys, so changing one makes values already saved under it
 * unreachable.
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
     * The constant says selected but the stored key says default; rename the constant freely,
     * never the string.
     */
    const val PREF_SELECTED_FACILITY_ID = "pref_default_facility_id"
    const val PREF_FIRESTORE_REALM = "pref_firestore_realm"
    const val PREF_REALM_URL = "pref_realm_url"
    const val PREF_REALM_ICON_URL = "pref_realm_icon_url"
    const val PREF_LAST_TIME_ONLINE = "last_time_online"
    /**
     * The key string is spelled differently from the constant; keep it as is, because stored sync
     * times use it.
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
    /**
     * Unlike most keys, these two use the constant name itself as the stored string.
     */
    const val PREF_APP_PAUSED_TIMESTAMP_SECONDS = "PREF_APP_PAUSED_TIMESTAMP_SECONDS"
    const val PREF_APP_RESUMED_TIMESTAMP_SECONDS = "PREF_APP_RESUMED_TIMESTAMP_SECONDS"
    const val PREF_USERNAME_LOGIN = "login_username"
    const val PREF_HAS_MULTIPLE_REALMS = "has_multiple_realms"
    const val ALL_REALMS = "pref_all_realms"

    /**
     * The constant name differs from the stored key; the string must stay as already written on
     * devices.
     */
    const val PREF_V2_APP_LOCKED_DEPRECATED_MIGRATION = "pref_app_locked"
}
