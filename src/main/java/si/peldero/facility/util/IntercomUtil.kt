/*
 * Links the signed-in user to the Intercom messenger and keeps unread-count listeners in one
 * process-wide object. loginUser must run first: it initializes the SDK, sets isInitialized,
 * registers the user with a company and custom attributes, and then adds the optional listener.
 * Every other method does nothing until that flag is set. Each method catches all exceptions,
 * prints them and records them to Crashlytics, so no failure reaches the caller.
 */
package si.peldero.facility.util

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.intercom.android.sdk.Company
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UnreadConversationCountListener
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import java.util.Locale
import si.peldero.common.models.DefaultFlexUser
import si.peldero.common.models.FlexRealm
import si.peldero.common.preferences.getFirestoreRealm
import si.peldero.common.preferences.getLanguageId

object IntercomUtil {

    /**
     * Set only after Intercom.initialize returns; logoutUser does not reset it.
     */
    private var isInitialized = false
    /**
     * Mirrors the listeners handed to the Intercom client, so logoutUser can detach each one and
     * duplicates are refused.
     */
    private var listeners = mutableListOf<UnreadConversationCountListener>()

    fun loginUser(
        app: Application,
        context: Context,
        realm: FlexRealm,
        defaultUser: DefaultFlexUser,
        userLocale: Locale,
        sharedPreferences: SharedPreferences,
        listener: UnreadConversationCountListener? = null,
    ) {
        try {
            val apiKey = "YOUR_INTERCOM_API_KEY"
            val appId = "YOUR_INTERCOM_APP_ID"
            // Runs on every login; if it throws on the first call the flag stays false and later
            // calls do nothing.
            Intercom.initialize(app, apiKey, appId)
            isInitialized = true
            // The stored Firestore realm becomes both the company id and the realm attribute.
            val firestoreRealm = getFirestoreRealm(sharedPreferences)
            val languageCode = getLanguageId(sharedPreferences)

            val company = Company.Builder()
                .withCompanyId(firestoreRealm)
                .withName(realm.title)
                .build()

            val userAttributesBuilder = UserAttributes.Builder()
                .withUserId(defaultUser.id.toString())
                .withName(defaultUser.getFullName(context))
                .withLanguageOverride(userLocale.language)
                .withSignedUpAt(Timestamp.now().toDate())
                .withCompany(company)
                .withCustomAttribute("user_group", defaultUser.userGroup?.getTitle(languageCode))
                .withCustomAttribute("hotel_id", defaultUser.userFacility?.id)
                .withCustomAttribute("hotel_name", defaultUser.userFacility?.title)
                .withCustomAttribute("language", userLocale.getDisplayLanguage(Locale.ENGLISH))
                .withCustomAttribute("realm", firestoreRealm)
                .withCustomAttribute("realm_title", realm.title)

            val attributes = userAttributesBuilder.build()
            val registration = Registration.create()
                .withUserId(defaultUser.id.toString())
                .withUserAttributes(attributes)
            Intercom.client().registerIdentifiedUser(registration)

            // Placed after isInitialized is set, because addUnreadCountListener ignores listeners
            // before that.
            if (listener != null) addUnreadCountListener(listener)

        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun logoutUser() {
        try {
            if (isInitialized) {
                // Listeners are detached before logout and the list is cleared, so a later login
                // starts with none tracked.
                listeners.forEach { Intercom.client().removeUnreadConversationCountListener(it) }
                listeners.clear()
                Intercom.client().logout()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun displayMessenger() {
        try {
            if (isInitialized) Intercom.client().displayMessenger()
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun addUnreadCountListener(listener: UnreadConversationCountListener) {
        try {
            // The contains check keeps the same listener from being registered with the client
            // twice.
            if (isInitialized && !listeners.contains(listener)) {
                listeners.add(listener)
                Intercom.client().addUnreadConversationCountListener(listener)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun removeUnreadCountListener(listener: UnreadConversationCountListener) {
        try {
            // remove returns true only for a tracked listener, so an unknown one never reaches the
            // client.
            if (isInitialized && listeners.remove(listener)) {
                Intercom.client().removeUnreadConversationCountListener(listener)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
