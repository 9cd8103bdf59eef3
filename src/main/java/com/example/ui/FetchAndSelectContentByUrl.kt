package com.example.ui

import com.example.api.RetrofitClient
import com.example.utils.LinkParser
import com.example.utils.PrmzParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Fetches post data from the WordPress posts API by slug, parses the content, persists it (and related episodes/OST) to the local repository, and opens the content detail for the given URL.
 *
 * Also manages the sync loading flag while the operation runs and logs any encountered errors.
 *
 * @param url A full post URL or slug; the slug is extracted from the last path segment.
 */
suspend fun AppViewModel.fetchAndSelectContentByUrl(url: String) {
    // Slashes are trimmed first, so ".../my-show/" yields "my-show". A bare slug passes through
    // unchanged.
    val slug = url.trim('/').substringAfterLast('/')
    if (slug.isBlank()) return

    // This flag is reset in finally, so a failure never leaves it set.
    isSyncing.value = true
    try {
        val endpoint = "https://prmz.ir/wp-json/wp/v2/posts?slug=$slug&_embed=1"
        val response = RetrofitClient.annyeongApi.getRawUrl(endpoint)
        if (response.isSuccessful && response.body() != null) {
            val bodyString = response.body()!!.string()
            val arr = JSONArray(bodyString)
            // An empty array means no post has this slug, so nothing is stored or selected.
            if (arr.length() > 0) {
                val obj = arr.optJSONObject(0)
                val parsed = PrmzParser.parsePostJson(obj!!, 0)
                if (parsed != null) {
                    repository.insertContent(parsed.content)
                    val parsedEpisodes = if (parsed.episodeLinks.isNotEmpty()) LinkParser.parseEpisodeLinks(parsed.content.id, parsed.episodeLinks.joinToString("\n"), parsed.subtitleLinks) else emptyList()
                    val parsedOst = if (parsed.ostLinks.isNotEmpty()) LinkParser.parseOstLinks(parsed.content.id, parsed.ostLinks.joinToString("\n")) else emptyList()
                    // This call runs even when both lists are empty, and only after the content
                    // row is inserted.
                    repository.syncEpisodesAndOst(parsed.content.id, parsedEpisodes, parsedOst)
                    // Selection happens only after everything is persisted.
                    withContext(Dispatchers.Main) {
                        selectContent(parsed.content.id)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Failures are only logged, so the caller never sees an error.
        e.printStackTrace()
    } finally {
        isSyncing.value = false
    }
}
