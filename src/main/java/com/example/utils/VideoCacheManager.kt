/*
 * Keeps one process-wide Media3 disk cache for video in the app's cache directory and builds data
 * source factories that read through it. getSimpleCache lazily creates the SimpleCache under a
 * lock, and createCacheDataSourceFactory wraps a caller's HTTP factory so fetched bytes pass
 * through that cache. clearCache removes every cached resource, then deletes and recreates the
 * directory.
 */
package com.example.utils

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

@OptIn(UnstableApi::class)
object VideoCacheManager {

    // 500 MB Disk Cache max boundary (least recently used entries are evicted once exceeded)
    private const val MAX_CACHE_SIZE_BYTES: Long = 500 * 1024 * 1024
    
    // Shared cache instance, created lazily on first use
    @Volatile
    private var simpleCache: SimpleCache? = null

    fun getCacheDir(context: Context): File {
        val cacheDir = File(context.cacheDir, "exoplayer_video_cache")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        return cacheDir
    }

    @Synchronized
    fun getSimpleCache(context: Context): SimpleCache {
        // The check and the creation both run under @Synchronized, so concurrent callers share one
        // instance; Media3 allows only one SimpleCache per folder.
        if (simpleCache == null) {
            simpleCache = SimpleCache(
                getCacheDir(context),
                LeastRecentlyUsedCacheEvictor(MAX_CACHE_SIZE_BYTES),
                StandaloneDatabaseProvider(context)
            )
        }
        return simpleCache!!
    }

    // Create a reusable Cache-aware Data Source Factory
    fun createCacheDataSourceFactory(
        context: Context,
        httpDataSourceFactory: DefaultHttpDataSource.Factory
    ): CacheDataSource.Factory {
        val cache = getSimpleCache(context)
        
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(context, httpDataSourceFactory))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    // Wipe out the disk cache
    @Synchronized
    fun clearCache(context: Context) {
        try {
            val cache = simpleCache
            if (cache != null) {
                // Keys are copied to a list first so that removing resources does not change the
                // set being iterated.
                val keys = cache.keys.toList()
                for (key in keys) {
                    cache.removeResource(key)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // Delete the cache directory from disk and recreate it empty
        val cacheDir = getCacheDir(context)
        // This runs even if the removal above failed, so the files are still wiped, and recreating
        // the directory keeps getCacheDir's path present.
        cacheDir.deleteRecursively()
        cacheDir.mkdirs()
    }
}
