/*
 * Declares the Retrofit HTTP endpoints for account login, realm switching, password reset, logout,
 * token update, realm device config, file upload and cleanup assignment. Retrofit turns each
 * method into a request. Most methods return a Call that the caller runs. Logout, upload and the
 * two cleanup calls return RxJava Observables instead. Every method sends an X-User-Agent header,
 * built by the companion from device id and app version, and the calls made after login also send
 * an Authorization header.
 */
package si.peldero.network.api

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Streaming

import si.peldero.common.models.AccessToken
import si.peldero.common.models.CheckPasswordIdDataRequest
import si.peldero.common.models.LoginData
import si.peldero.common.models.RealmLoginData
import si.peldero.common.models.RealmModel
import si.peldero.common.models.RequestResetPasswordDataRequest
import si.peldero.common.models.RequestResetPasswordDataResponse
import si.peldero.common.models.ResetPasswordDataRequest
import si.peldero.common.models.TokenUpdateData
import si.peldero.common.models.common.AutoAssignCleanupsRequest
import si.peldero.common.models.common.AutoAssignCleanupsResponse
import si.peldero.common.models.common.WorkAllocationConfirmDataList

/**
 * Retrofit generates the implementation from these annotations, and every header parameter is a
 * non-null String, so each call needs a value for each header.
 */
interface FacilityApi
{

    // Sends no Authorization header, unlike the realm switch below, and both return an
    // AccessToken.
    @POST("api/v2/account/login")
    fun login(
            @Header("X-User-Agent") X_User_Agent: String,
            @Body data: LoginData): Call<AccessToken>

    // Needs an existing Authorization header and answers with a new AccessToken.
    @POST("api/v2/account/realm_switch")
    fun loginUserToRealm(
            @Header("Authorization") authorization: String,
            @Header("X-User-Agent") X_User_Agent: String,
            @Body data: RealmLoginData): Call<AccessToken>

    // The three reset-password calls share one response type, and none of them sends an
    // Authorization header.
    @POST("api/v2/account/requestresetpasswordbyemail")
    fun requestResetPassword(
            @Header("X-User-Agent") X_User_Agent: String,
            @Body data: RequestResetPasswordDataRequest
                      ): Call<RequestResetPasswordDataResponse>

    @POST("api/v2/account/checkresetpasswordid")
    fun checkResetPasswordId(
            @Header("X-User-Agent") X_User_Agent: String,
            @Body data: CheckPasswordIdDataRequest
                            ): Call<RequestResetPasswordDataResponse>

    @POST("api/v2/account/resetpassword")
    fun resetPassword(
            @Header("X-User-Agent") X_User_Agent: String,
            @Body data: ResetPasswordDataRequest
                     ): Call<RequestResetPasswordDataResponse>

    // Wrapping the reply in Response gives the caller the status code and headers as well as the
    // body.
    @POST("api/v2/account/logout")
    fun logout(
            @Header("Authorization") authorization: String,
            @Header("X-User-Agent") X_User_Agent: String): Observable<Response<AccessToken>>

    // A PUT, where the other writes here are POSTs, and it also replies with an AccessToken.
    @PUT("api/v2/clientdevice/token")
    fun updateToken(
            @Header("Authorization") authorization: String,
            @Header("X-User-Agent") X_User_Agent: String,
            @Body data: TokenUpdateData): Call<AccessToken>

    // Retrofit fills {realm_code} from realmCode and URL-encodes it. This path sits under api/flex
    // rather than api/v2 and takes no Authorization.
    @GET("api/flex/deviceconfig/{realm_code}")
    fun getRealm(
            @Header("X-User-Agent") X_User_Agent: String,
            @Path("realm_code") realmCode: String): Call<RealmModel>

    // These entries go out as plain request headers, so they change the timeouts only if an OkHttp
    // interceptor reads them. Their names must match what that interceptor expects.
    @Headers("READ_TIMEOUT:60000", "WRITE_TIMEOUT:60000")
    @Multipart
    @POST("api/v2/files")
    @Streaming
    fun uploadFile(
            @Header("Authorization") authorization: String,
            @Header("X-User-Agent") X_User_Agent: String,
            @Part parts: List<MultipartBody.Part>
              ): Observable<UploadFileResponse>

    // The body type is Any, so only the status and headers are typed for the caller.
    @POST("api/v2/cleanups/space_assign")
    fun workAllocationConfirm(
            @Header("Authorization") authorization: String,
            @Header("X-User-Agent") X_User_Agent: String,
            @Body data: WorkAllocationConfirmDataList
                             ): Observable<Response<Any>>

    // This Observable emits the converted body itself. A non-2xx reply arrives at onError as an
    // HttpException, not as a value.
    @POST("api/v2/cleanups/space_auto_assign")
    fun autoAssignCleanups(
            @Header("Authorization") authorization: String,
            @Header("X-User-Agent") X_User_Agent: String,
            @Body data: AutoAssignCleanupsRequest
                          ): Observable<AutoAssignCleanupsResponse>

    companion object
    {
        // Device "abc" with version "2.1" gives flexkeeping-android-v2-client/abc/2.1. A slash
        // inside either argument adds an extra segment.
        fun getUserAgent(deviceId: String, appVersion: String): String
        {
            return "flexkeeping-android-v2-client/$deviceId/$appVersion"
        }
    }
}
