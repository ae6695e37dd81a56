/*
 * Dagger module for NetComponent that exposes each NetDelegate factory as a provider. It calls
 * those factories without hooks, except for the OkHttp client. From the parameters Dagger resolves
 * the chain: the application leads to SharedPreferences, the interceptor leads to the
 * OkHttpClient, Gson and the client lead to Retrofit, and Retrofit leads to FacilityApi. None of
 * the providers is scoped, so each injection point gets a newly built object unless the
 * NetDelegate method itself returns a shared one.
 */
package si.peldero.facility.dagger

import android.content.SharedPreferences

import com.google.gson.Gson

import dagger.Module
import dagger.Provides

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

import retrofit2.Retrofit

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
 * Takes the application in its constructor, so Dagger cannot create this module itself, and the
 * component builder must be given an instance.
 */
@Module
class NetModule(application: FacilityApplication) {

    private val delegate = NetDelegate(application)

    /**
     * Binds only the production host. The binding is an unqualified String, so any unqualified
     * String injected through this component receives it.
     */
    @Provides
    fun provideCenterHost() = delegate.provideCenterHost(true)

    @Provides
    fun provideRealmLoginPresenter(facilityApi: FacilityApi, sharedPreferences: SharedPreferences) = delegate.provideRealmLoginPresenter(facilityApi, sharedPreferences)
    @Provides
    fun provideChooseRealmLoginPresenter(facilityApi: FacilityApi, sharedPreferences: SharedPreferences) = delegate.provideChooseRealmLoginPresenter(facilityApi, sharedPreferences)
    @Provides
    fun providesAccessTokenPresenter(api: FacilityApi, sharedPreferences: SharedPreferences) = delegate.providesAccessTokenPresenter(api, sharedPreferences)
    @Provides
    fun providesRequestResetPasswordPresenter(api: FacilityApi, sharedPreferences: SharedPreferences) = delegate.providesRequestResetPasswordPresenter(api, sharedPreferences)
    @Provides
    fun providesResetPasswordPresenter(api: FacilityApi, sharedPreferences: SharedPreferences) = delegate.providesResetPasswordPresenter(api, sharedPreferences)

    @Provides
    fun providesApplication(): FacilityApplication {
        return delegate.providesApplication()
    }

    @Provides
    fun providesSharedPreferences(application: FacilityApplication): SharedPreferences {
        return delegate.providesSharedPreferences(application)
    }

    @Provides
    fun provideInterceptor(): FacilityInterceptor {
        return delegate.provideInterceptor()
    }

    /**
     * No hooks are passed here or to the Retrofit provider below, so they get exactly the settings
     * made in NetDelegate.
     */
    @Provides
    fun provideGson(): Gson {
        return delegate.provideGson()
    }

    /**
     * If the redirect property is unset, or is not a valid http or https URL, toHttpUrlOrNull
     * gives null and the plain client is returned with no redirect.
     */
    @Provides
    fun provideOkHttpClient(application: FacilityApplication, facilityInterceptor: FacilityInterceptor): OkHttpClient {
        // A setting (facility.api.redirect, a base URL) sends every request to that server instead,
        // so runs point the app at this machine.
        val redirect = System.getProperty("facility.api.redirect")?.toHttpUrlOrNull()
            ?: return delegate.provideOkHttpClient(application, facilityInterceptor)
        // The redirect interceptor is added in the hook, after the facility interceptor, so it
        // rewrites whatever URL that interceptor produced.
        return delegate.provideOkHttpClient(application, facilityInterceptor) { builder ->
            builder.addInterceptor { chain ->
                val request = chain.request()
                val url = request.url.newBuilder().scheme(redirect.scheme).host(redirect.host).port(redirect.port).build()
                // The request keeps its method, headers and body, and only its URL is replaced.
                chain.proceed(request.newBuilder().url(url).build())
            }
        }
    }

    @Provides
    fun provideRetrofit(gson: Gson, okHttpClient: OkHttpClient): Retrofit {
        // Retrofit still uses the base URL from NetDelegate, and when the redirect is active the
        // client rewrites each request afterwards.
        return delegate.provideRetrofit(gson, okHttpClient)
    }

    @Provides
    fun provideFacilityApi(retrofit: Retrofit): FacilityApi {
        return delegate.provideFacilityApi(retrofit)
    }

    @Provides
    fun provideUploadManager(application: FacilityApplication, facilityApi: FacilityApi, sharedPreferences: SharedPreferences): UploadManager {
        return delegate.provideUploadManager(application, facilityApi, sharedPreferences)
    }

    @Provides
    fun provideAssignmentTransformer(application: FacilityApplication, sharedPreferences: SharedPreferences): AssignmentTransformer {
        return delegate.provideAssignmentTransformer(application, sharedPreferences)
    }
}
