/*
 * Builds the networking and preference objects that NetModule hands to Dagger. Gson and an OkHttp
 * client combine into a Retrofit instance, which becomes a FacilityApi. That API and the default
 * SharedPreferences then feed the login presenters, the upload manager and the assignment
 * transformer. The Gson, OkHttp and Retrofit methods each take an optional hook that runs on the
 * configured builder just before build, so a caller can add settings without copying these. The
 * Gson, client, Retrofit and presenter methods construct a new object on every call.
 */
package si.peldero.facility.dagger

import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.google.firebase.Timestamp
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import si.peldero.common.utils.JsonUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.login.ChooseRealmPresenter
import si.peldero.facility.tasks.AssignmentTransformer
import si.peldero.network.AccessTokenPresenter
import si.peldero.network.FacilityInterceptor
import si.peldero.network.RealmLoginPresenter
import si.peldero.network.RequestResetPasswordPresenter
import si.peldero.network.ResetPasswordPresenter
import si.peldero.network.api.FacilityApi
import si.peldero.network.upload.UploadManager

/**
 * Holds only the application, which NetModule passes in; every other dependency comes in as a
 * method parameter, which Dagger supplies.
 */
class NetDelegate(private var application: FacilityApplication) {

    fun provideRealmLoginPresenter(facilityApi: FacilityApi, sharedPreferences: SharedPreferences) = RealmLoginPresenter(facilityApi, sharedPreferences)
    fun provideChooseRealmLoginPresenter(facilityApi: FacilityApi, sharedPreferences: SharedPreferences) = ChooseRealmPresenter(facilityApi, sharedPreferences)
    fun providesAccessTokenPresenter(api: FacilityApi, sharedPreferences: SharedPreferences) = AccessTokenPresenter(api, sharedPreferences)
    fun providesRequestResetPasswordPresenter(api: FacilityApi, sharedPreferences: SharedPreferences) = RequestResetPasswordPresenter(api, sharedPreferences)
    fun providesResetPasswordPresenter(api: FacilityApi, sharedPreferences: SharedPreferences) = ResetPasswordPresenter(api, sharedPreferences)

    fun providesApplication(): FacilityApplication {
        return application
    }

    /**
     * Returns PreferenceManager's default preference file, so every object given these preferences
     * reads and writes the same store.
     */
    fun providesSharedPreferences(application: FacilityApplication): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(application)
    }

    fun provideInterceptor(): FacilityInterceptor {
        return FacilityInterceptor.get()
    }

    /**
     * The hook runs after the defaults below, so it can override them. Its return value is
     * dropped, so it must change the builder it receives rather than return a new one.
     */
    fun provideGson(onGsonBuilder: ((GsonBuilder) -> GsonBuilder)? = null): Gson {
        val builder = GsonBuilder()
        // The Z pattern reads and writes a numeric zone offset such as +0100, not a literal Z.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
        // For example, a Kotlin field taskId maps to the JSON key task_id in both directions.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        builder.setLenient()
        // The Timestamp serializer and deserializer are registered in two separate calls, and Gson
        // keeps both, using each one for its own direction.
        builder.registerTypeAdapter(Timestamp::class.java, JsonUtil.TimestampSerializer())
        builder.registerTypeAdapter(Timestamp::class.java, JsonUtil.TimestampDeserializer())

        onGsonBuilder?.let { onGsonBuilder(builder) }

        return builder.create()
    }

    /**
     * Connect, read and write timeouts are each 30 seconds. The facility interceptor is added
     * before the hook runs, and OkHttp runs interceptors in the order they were added, so any
     * interceptor added in the hook sees each request after this one.
     */
    fun provideOkHttpClient(application: FacilityApplication, facilityInterceptor: FacilityInterceptor, onOkHttpBuilder: ((OkHttpClient.Builder) -> OkHttpClient.Builder)? = null): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(30000, TimeUnit.MILLISECONDS)
        builder.readTimeout(30000, TimeUnit.MILLISECONDS)
        builder.writeTimeout(30000, TimeUnit.MILLISECONDS)

        builder.addInterceptor(facilityInterceptor)

        onOkHttpBuilder?.let { onOkHttpBuilder(builder) }

        return builder.build()
    }

    fun provideRetrofit(gson: Gson, okHttpClient: OkHttpClient, onRetrofitBuilder: ((Retrofit.Builder) -> Retrofit.Builder)? = null): Retrofit {
        val builder = Retrofit.Builder()
        // Retrofit.build() throws without a base URL. Calling baseUrl again in the hook replaces
        // this one. A setting, so runs point requests the interceptor leaves alone at this machine.
        builder.baseUrl(System.getProperty("facility.api.base.url", "https://www.google.si")!!)
        // The client passed in carries the interceptors, so every FacilityApi call made through
        // this Retrofit goes through them.
        builder.client(okHttpClient)
        builder.addConverterFactory(GsonConverterFactory.create(gson))
        // Lets FacilityApi methods return RxJava 2 types.
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())

        onRetrofitBuilder?.let { onRetrofitBuilder(builder) }

        return builder.build()
    }

    fun provideFacilityApi(retrofit: Retrofit): FacilityApi {
        // Retrofit builds a proxy that implements FacilityApi, and relative paths in its methods
        // resolve against the base URL set above.
        return retrofit.create(FacilityApi::class.java)
    }

    fun provideUploadManager(application: FacilityApplication, facilityApi: FacilityApi, sharedPreferences: SharedPreferences): UploadManager {
        return UploadManager(application, facilityApi, sharedPreferences)
    }

    fun provideAssignmentTransformer(application: FacilityApplication, sharedPreferences: SharedPreferences): AssignmentTransformer {
        // Passes the application's base context, not the application itself, together with the
        // preferences.
        return AssignmentTransformer(application.baseContext, sharedPreferences)
    }

    /**
     * true selects the production host and false the test host. Both are bare host names without a
     * scheme, read from settings (system properties) with the real hosts as defaults.
     */
    fun provideCenterHost(production: Boolean): String {
        return when (production) {
            true -> System.getProperty("facility.center.host", "center.facility.example")!!
            false -> System.getProperty("facility.center.test.host", "center.test.facility.example")!!
        }
    }

    companion object
}
