/*
 * Keeps one disk cache for videos, fills it in the background and builds media sources that play
 * through it. Prefetching and playback share the same cache data source, whose HTTP requests send
 * a user-agent header and the stored access token. Both key entries by the Firestore realm plus
 * the URI, so a prefetched video is found again at playback. init must run before cacheVideo or
 * getMediaSource.
 */
package si.peldero.facility.util

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory
import com.google.android.exoplayer2.upstream.cache.CacheWriter
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.util.concurrent.TimeUnit
import si.peldero.common.preferences.getAccessToken
import si.peldero.common.preferences.getAppVersion
import si.peldero.common.preferences.getDeviceId
import si.peldero.common.preferences.getFirestoreRealm
import si.peldero.common.utils.launchOnIO
import si.peldero.network.api.FacilityApi
import timber.log.Timber

object VideoCacheUtil {

    /**
     * Both timeouts are one minute, 60000 ms, kept as Int because the HTTP factory setters take
     * Int milliseconds.
     */
    private val CONNECT_TIMEOUT = TimeUnit.MINUTES.toMillis(1).toInt()
    private val READ_TIMEOUT = TimeUnit.MINUTES.toMillis(1).toInt()
    /**
     * Set only by init, so cacheVideo and getMediaSource throw
     * UninitializedPropertyAccessException if called before it.
     */
    private lateinit var simpleCache: SimpleCache

    fun init(context: Context) {
        // The guard keeps a single SimpleCache per process, since SimpleCache refuses a second
        // instance on the same directory.
        if (!::simpleCache.isInitialized) {
            // Uses external cache storage when available, otherwise internal, and evicts least
            // recently used content beyond 90 MiB.
            simpleCache = SimpleCache(
                context.externalCacheDir ?: context.cacheDir,
                LeastRecentlyUsedCacheEvictor(90L * 1024 * 1024),
                ExoDatabaseProvider(context.applicationContext)
            )
        }
    }

    fun cacheVideo(uri: Uri, sharedPreferences: SharedPreferences) {
        val dataSpec = DataSpec.Builder()
            .setUri(uri)
            .setCustomData(sharedPreferences.getFirestoreRealm())
            .build()

        // No explicit key is set here, so the key factory rebuilds it from the realm carried as
        // custom data.
        val cacheWriter = CacheWriter(
            getCacheDataSourceFactory(sharedPreferences).createDataSource(),
            dataSpec, null, null
        )
        // cache() blocks until the whole video is written, so it is handed to launchOnIO; failures
        // are only logged and never reach the caller.
        launchOnIO {
            try {
                cacheWriter.cache()
            } catch (e: Throwable) {
                Timber.e(e, "VideoCacheUtil - Error caching video uri ${uri}. Error message: ${e.message}")
            }
        }
    }

    fun getMediaSource(uri: Uri, sharedPreferences: SharedPreferences): ProgressiveMediaSource {
        // The custom cache key becomes the DataSpec key, so the key factory returns it unchanged.
        return ProgressiveMediaSource.Factory(getCacheDataSourceFactory(sharedPreferences))
            .createMediaSource(
                MediaItem.Builder()
                    .setCustomCacheKey(createCacheKey(sharedPreferences.getFirestoreRealm(), uri))
                    .setUri(uri)
                    .build()
            )
    }

    private fun getCacheDataSourceFactory(preferences: SharedPreferences): CacheDataSource.Factory {
        // After a cache read or write error, the request skips the cache and reads from the
        // network instead.
        return CacheDataSource.Factory()
            .setCache(simpleCache)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            .setUpstreamDataSourceFactory(getHttpDataSourceFactory(preferences))
            .setCacheKeyFactory(object : CacheKeyFactory {
                override fun buildCacheKey(dataSpec: DataSpec): String {
                    // A key set by the media item wins; otherwise custom data that is not a String
                    // counts as null and the key is just the URI.
                    return dataSpec.key ?: createCacheKey(dataSpec.customData as? String, dataSpec.uri)
                }
            })
    }

    /**
     * Header values are read when the factory is built, so a later token change only reaches
     * factories built afterwards.
     */
    private fun getHttpDataSourceFactory(preferences: SharedPreferences): DataSource.Factory {
        // Each call to setDefaultRequestProperties replaces the previous headers, so both go in one map
        return DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(
                hashMapOf(
                    "X-User-Agent" to FacilityApi.getUserAgent(
                        preferences.getDeviceId(),
                        preferences.getAppVersion()
                    ),
                    "Authorization" to preferences.getAccessToken()
                )
            )
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(CONNECT_TIMEOUT)
            .setReadTimeoutMs(READ_TIMEOUT)
    }

    fun createCacheKey(customData: String?, uri: Uri): String {
        return if (customData != null) "${customData}-${uri}" else uri.toString()
    }
}
