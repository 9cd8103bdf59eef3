/*
 * Loads one page of the suggested category in two requests: it scrapes the category's HTML page
 * for post ids and the highest linked page number, then fetches those posts as JSON from the
 * WordPress REST API. Parsed content is published on the main thread. The view model's page,
 * total-page and loading flags are set around the fetch, and loading is stopped in finally whether
 * the requests succeed, fail or throw.
 */
package com.example.ui

import com.example.api.RetrofitClient
import com.example.data.ContentEntity
import com.example.utils.PrmzParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

// ==========================================
// Category Fetching: Suggested
// ==========================================
internal class SuggestedPageLoader(
    private val page: Int,
    private val model: AppViewModel
) {
    suspend fun load() {
        // Pages below 1 return at once and leave the page and loading state untouched.
        if (page < 1) return
        model.suggestedPage.value = page
        model._isSuggestedLoading.value = true
        try {
            // Page 1 uses the bare category URL, while page 3 becomes .../suggested/page/3/.
            val url = if (page > 1) "https://posts.example/category/suggested/page/$page/" else "https://posts.example/category/suggested/"
            val response = RetrofitClient.annyeongApi.getRawUrl(url)
            if (response.isSuccessful && response.body() != null) {
                val htmlStr = response.body()!!.string()

                val likeThisRegex = Regex("onclick=\"likeThis\\((\\d+)\\);")
                // Post ids come from the likeThis onclick handlers; distinct keeps first-seen
                // order, which orderby=include then preserves in the JSON.
                val ids = likeThisRegex.findAll(htmlStr).map { it.groupValues[1] }.distinct().toList()

                val pageRegex = Regex("/page/(\\d+)/")
                // Total pages is the largest number in any /page/N/ link, so links to 2 and 5 give
                // 5, and a page with no such links gives 1.
                val maxPage = pageRegex.findAll(htmlStr).mapNotNull { it.groupValues[1].toIntOrNull() }.maxOrNull() ?: 1
                model.suggestedTotalPages.value = maxPage

                if (ids.isEmpty()) {
                    // A page with no ids publishes an empty list rather than leaving the previous
                    // results in place.
                    processSuggestedFetch("[]")
                    return
                }

                val wpApiUrl = "https://posts.example/wp-json/wp/v2/posts?include=${ids.joinToString(",")}&orderby=include&per_page=20&_embed=1"
                val postsResp = RetrofitClient.annyeongApi.getRawUrl(wpApiUrl)
                val jsonStr = if (postsResp.isSuccessful && postsResp.body() != null) {
                    postsResp.body()!!.string().trim()
                } else null

                // A failed posts request passes null, so nothing is published for this page.
                processSuggestedFetch(jsonStr)
            } else {
                processSuggestedFetch(null)
            }
        } catch(e: Exception) { e.printStackTrace() } finally {
            withContext(Dispatchers.Main) {
                model.stopSuggestedLoading()
            }
        }
    }

    private suspend fun processSuggestedFetch(jsonStr: String?) {
        // Only a body starting with a JSON array is parsed; null or any other body publishes
        // nothing.
        if (jsonStr != null && jsonStr.startsWith("[")) {
            val arr = JSONArray(jsonStr)
            val results = mutableListOf<ContentEntity>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // Entries that are not objects, or for which the parser returns null, are skipped
                // without stopping the loop.
                PrmzParser.parsePostJson(obj, i, false)?.let { results.add(it.content) }
            }
            withContext(Dispatchers.Main) {
                model.publishSuggestedContents(results)
            }
        }
    }
}
