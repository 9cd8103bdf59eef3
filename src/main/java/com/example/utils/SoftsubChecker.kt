package com.example.utils

import android.content.Context
import com.example.api.RetrofitClient
import com.example.data.ContentEntity
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Watches the "last update" line of the posts on the catalog's first page. A post whose line is
 * new or changed since the previous check gets one softsub notification; the very first check only
 * stores the lines.
 */
object SoftsubChecker {
    private const val PREFS_NAME = "softsub_checker_prefs"
    private const val KEY_UPDATE_TEXTS = "page1_update_texts"

    // Same endpoints, in the same order, as the catalog's home page 1.
    private val PAGE1_URLS = listOf(
        "https://catalog.example/wp-json/wp/v2/posts?page=1&per_page=10&_embed=1",
        "http://catalog.example/wp-json/wp/v2/posts?page=1&per_page=10&_embed=1",
        "https://mirror.example/wp-json/wp/v2/posts?page=1&per_page=10&_embed=1"
    )

    // Resume, the worker and the page load can run at once; one change must notify once.
    private val mutex = Mutex()

    /**
     * Throws IOException when no endpoint answers with JSON, so the worker retries.
     */
    suspend fun checkPage1Softsubs(context: Context) = mutex.withLock {
        val appContext = context.applicationContext
        val posts = withContext(Dispatchers.IO) { fetchPage1() } ?: throw IOException("Page 1 could not be fetched")

        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_UPDATE_TEXTS, null)
        val updateTexts = if (stored != null) JSONObject(stored) else JSONObject()
        val changed = mutableListOf<ContentEntity>()
        for (i in 0 until posts.length()) {
            val obj = posts.optJSONObject(i) ?: continue
            val content = PrmzParser.parsePostJson(obj, i, false)?.content ?: continue
            val text = content.lastSubtitleEpisode.trim()
            if (text.isEmpty()) continue
            val key = content.id.toString()
            if (stored != null && updateTexts.optString(key) != text) changed.add(content)
            updateTexts.put(key, text)
        }
        prefs.edit().putString(KEY_UPDATE_TEXTS, updateTexts.toString()).apply()

        for (content in changed) {
            SoftsubNotificationManager.dispatchSoftsubNotification(
                appContext,
                postId = content.id - 10000,
                contentId = content.id,
                title = content.title,
                messageText = content.lastSubtitleEpisode.trim(),
                posterUrl = content.posterPath
            )
        }
    }

    private suspend fun fetchPage1(): JSONArray? {
        for (url in PAGE1_URLS) {
            try {
                val response = RetrofitClient.annyeongApi.getRawUrl(url)
                val body = response.body()?.string()?.trim() ?: continue
                if (!response.isSuccessful) continue
                if (body.startsWith("[")) return JSONArray(body)
                if (body.startsWith("{")) {
                    val json = JSONObject(body)
                    return json.optJSONArray("posts") ?: json.optJSONArray("data") ?: json.optJSONArray("contents") ?: JSONArray()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }
}
