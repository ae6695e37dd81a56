/*
 * Logs a user into a chosen realm on a background coroutine and saves the resulting session in
 * shared preferences. The steps run in a fixed order: get the Firebase Messaging token, call the
 * realm login endpoint, then register the device id and that token using the returned access
 * token. Only after that does it persist the settings and call success on the view. A failed HTTP
 * response or a thrown exception stops the flow with showError on the main thread. Failures before
 * the token update succeeds leave the settings unsaved.
 */
package si.peldero.facility.login

import android.content.SharedPreferences
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import si.peldero.common.models.AccessToken
import si.peldero.common.models.RealmLoginData
import si.peldero.common.models.RealmModel
import si.peldero.common.models.TokenUpdateData
import si.peldero.common.preferences.getAppVersion
import si.peldero.common.preferences.saveLoginTime
import si.peldero.common.throwable.FlexAPIException
import si.peldero.common.throwable.FlexAPIInvalidCredentialsException
import si.peldero.common.throwable.FlexAPIUnauthorizedEnterpriseVersionException
import si.peldero.common.utils.launchOnIO
import si.peldero.common.utils.withIOContext
import si.peldero.common.utils.withMainContext
import si.peldero.network.AccessTokenPresenter
import si.peldero.network.api.FacilityApi
import si.peldero.network.mvp.BasePresenter

class ChooseRealmPresenter(
	facilityApi: FacilityApi,
	sharedPreferences: SharedPreferences
) : BasePresenter<ChooseRealmContract.View>(facilityApi, sharedPreferences) {

	fun loginUserToRealm(accessToken: String, deviceId: String, realm: RealmModel) {
		val job = launchOnIO {
			try {
				// Tasks.await blocks, so it runs in the IO context; the FCM token is sent later in
				// the token update.
				val fcm = withIOContext { Tasks.await(FirebaseMessaging.getInstance().token) }
				val useragent = FacilityApi.getUserAgent(deviceId, getAppVersion(sharedPreferences))
				val call = facilityApi.loginUserToRealm(accessToken, useragent, RealmLoginData(deviceId, realm.accessToken))
				val response = call.execute()
				// Status codes map to exception types: 401 means invalid credentials, 406 an
				// unauthorized enterprise version, and anything else a generic API error.
				if (!response.isSuccessful) {
					withMainContext {
						when (response.code()) {
							401  -> mvpView?.showError(FlexAPIInvalidCredentialsException(response))
							406  -> mvpView?.showError(FlexAPIUnauthorizedEnterpriseVersionException(response))
							else -> mvpView?.showError(FlexAPIException(response))
						}
					}
					return@launchOnIO
				}

				// A successful response with a null body ends silently, with neither success nor
				// error sent to the view.
				response.body()?.let { token ->

					val updateCall = facilityApi.updateToken(token.accessToken, useragent, TokenUpdateData(deviceId, fcm))
					val updateResponse = updateCall.execute()
					if (!updateResponse.isSuccessful) {
						withMainContext { mvpView?.showError(FlexAPIException(updateResponse)) }
						return@launchOnIO
					}

					updateSettings(token, realm.realm)

					withMainContext { mvpView?.success(token) }
				}
			} catch (e: Exception) {
				withMainContext { mvpView?.showError(e) }
			}
		}
		jobs.add(job)
	}

	private fun updateSettings(token: AccessToken, realm: String?) {

		val editor = sharedPreferences.edit()

		FirebaseCrashlytics.getInstance().setCustomKey("realm url", realm.toString())

		editor.putString("access_token", token.accessToken)
		// The expiration is parsed from the token string itself and stored as epoch milliseconds.
		editor.putLong("access_token_expiration", AccessTokenPresenter.parseTokenExpiration(token.accessToken).time)
		editor.putString("pref_firestore_realm", realm)
		editor.putBoolean("pref_should_login", true)
		editor.putLong("pref_default_facility_id", token.defaultFacilityId.toLong())
		// Language keys are written only when the token carries a language; otherwise earlier
		// values stay. For example, a locale of "sl-SI" stores "sl".
		token.language?.let {
			// keep only the language part of the locale (before '-')
			editor.putString("pref_user_lang", it.locale.substringBefore('-'))
			editor.putString("pref_user_lang_id", it.id.toString())
		}

		sharedPreferences.saveLoginTime(Timestamp.now().toDate().time)

		// commit writes synchronously, so the values are saved before success reaches the view.
		editor.commit()
	}
}
