/*
 * Sends a realm code to the facility API and, on success, stores the realm's cloud flag, API URL,
 * realm name and logo URL in shared preferences before telling the view. The request starts only
 * when three runtime permissions are granted. It runs on an IO coroutine, and view callbacks are
 * switched to the main context. Failed HTTP responses and thrown errors are held back until at
 * least API_MIN_INTERVAL_MS after the call began.
 */
package si.peldero.network

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import si.peldero.common.preferences.getAppVersion
import si.peldero.common.preferences.getDeviceId
import si.peldero.common.throwable.FlexAPIException
import si.peldero.common.throwable.FlexAPIUnauthorizedEnterpriseVersionException
import si.peldero.common.throwable.FlexException
import si.peldero.common.throwable.FlexMissingPermissionException
import si.peldero.common.utils.launchOnIO
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.FacilityApi
import si.peldero.network.mvp.BasePresenter

class RealmLoginPresenter(
    facilityApi: FacilityApi, sharedPreferences: SharedPreferences
) : BasePresenter<RealmLoginContract.View>(facilityApi, sharedPreferences) {

    companion object {
        // minimum time in ms a failed realm request takes before its error is reported
        const val API_MIN_INTERVAL_MS = 2250
    }

    fun sendRealmCode(context: Context, realmCode: String) {
        // Taken before the permission checks, so the minimum error delay counts from the user's
        // request rather than from the network call.
        val startTime = System.currentTimeMillis()

        // && short-circuits, so only the first missing permission is checked and reported; when
        // any is missing, no request is sent and no job is started.
        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)
            && hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
            && hasPermission(context, Manifest.permission.CAMERA)
        ) {
            // The job is kept in the inherited jobs list alongside any others this presenter
            // starts.
            jobs.add(launchOnIO {
                try {
                    // execute() blocks until the response arrives, which is acceptable only
                    // because this runs on the IO coroutine.
                    val response = facilityApi.getRealm(
                        FacilityApi.getUserAgent(
                            sharedPreferences.getDeviceId(),
                            sharedPreferences.getAppVersion()
                        ), realmCode
                    ).execute()
                    if (response.isSuccessful()) {
                        val data = response.body()
                        if (data != null) {
                            // A successful body without a realm is treated as an error and leaves
                            // the stored preferences unchanged.
                            if (data.realm != null) {
                                val sharedPreferencesEditor: SharedPreferences.Editor =
                                    sharedPreferences.edit()
                                sharedPreferencesEditor.putBoolean(
                                    "pref_is_cloud_api",
                                    data.isCloudApi
                                )
                                sharedPreferencesEditor.putString(
                                    "pref_realm_url",
                                    data.apiUrl
                                )
                                sharedPreferencesEditor.putString(
                                    "pref_api_realm",
                                    data.realm
                                )
                                sharedPreferencesEditor.putString(
                                    "pref_realm_icon_url",
                                    data.logoUrl
                                )
                                // commit() writes synchronously, so all four values are stored
                                // before onSuccess runs and the view can read them at once.
                                sharedPreferencesEditor.commit()
                                withMainContext {
                                    mvpView?.onSuccess();
                                }
                            } else {
                                withMainContext {
                                    mvpView?.onError(
                                        FlexException(
                                            "API response property 'realm' is missing!"
                                        )
                                    );
                                }
                            }
                        } else {
                            withMainContext {
                                mvpView?.onError(
                                    FlexException(
                                        "API response body is NULL!"
                                    )
                                );
                            }
                        }
                    } else {
                        // Only this branch and the catch wait; success, null-body and
                        // missing-realm results reach the view without delay.
                        waitIfNeeded(startTime)
                        withMainContext {
                            // HTTP 406 gets its own exception type; every other non-2xx code
                            // becomes a generic FlexAPIException carrying the response.
                            if (response.code() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                                mvpView?.onError(
                                    FlexAPIUnauthorizedEnterpriseVersionException(
                                        response
                                    )
                                )
                            } else {
                                mvpView?.onError(
                                    FlexAPIException(
                                        response
                                    )
                                )
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // Also catches failures thrown by execute() itself, such as network errors,
                    // and passes the throwable to the view unchanged.
                    waitIfNeeded(startTime)
                    withMainContext {
                        mvpView?.onError(
                            e
                        )
                    }
                }
            })
        }
    }

    /**
     * Returns whether the permission is granted and, when it is not, reports a
     * FlexMissingPermissionException to the view on the caller's thread.
     */
    private fun hasPermission(context: Context, permission: String): Boolean {
        val result = ContextCompat.checkSelfPermission(
            context, permission
        ) == PackageManager.PERMISSION_GRANTED

        if (!result) {
            mvpView?.onError(
                FlexMissingPermissionException(
                    permission
                )
            )
        }

        return result
    }

    private fun waitIfNeeded(startTime: Long) {
        // Negative while the minimum has not passed, e.g. 800 ms elapsed gives 800 − 2250 = −1450,
        // so the thread sleeps 1450 ms; after 3000 ms the result is 750 and there is no sleep.
        val waitTime = System.currentTimeMillis() - startTime - API_MIN_INTERVAL_MS
        if (waitTime < 0) {
            Thread.sleep(waitTime * -1)
        }
    }

}
