/*
 * Loads one catalog page into the view model. The home page comes from a posts JSON endpoint that
 * is tried across several hosts. Search and category views instead scrape an HTML page for post
 * IDs and paginator numbers, then fetch those posts as JSON by ID. Either path ends with one JSON
 * string, which is unwrapped to an array, parsed post by post, stored through the repository and
 * published to the catalog state. The sync flag is set on entry and cleared in finally, and any
 * error message is shown as a toast on the main thread.
 */
package com.example.ui

import android.app.Application
import android.widget.Toast
import com.example.api.RetrofitClient
import com.example.data.ContentEntity
import com.example.utils.PrmzParser
import com.example.utils.SoftsubChecker
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pages below 1 return without touching any state. Otherwise currentPage is updated before any
 * network call, so it shows the requested page even if the fetch fails.
 */
internal suspend fun AppViewModel.fetchPromoviesPageBody(page: Int) {
    if (page < 1) return
    currentPage.value = page
    isSyncing.value = true
    var totalAdded = 0
    var finalErrorMsg: String? = null

    try {
        val query = appliedSearchQuery.value.trim()
        val categoryUrl = appliedCategoryUrl.value.trim()

        var jsonStringToParse: String? = null

        // Only a blank category and a blank query select the home feed. When both a category URL
        // and a query are set, the category URL is used and the query is ignored.
        if (categoryUrl.isBlank() && query.isBlank()) {
            // Home page: try each posts endpoint until one returns JSON
            val urlsFallback = listOf(
                "https://catalog.example/wp-json/wp/v2/posts?page=$page&per_page=10&_embed=1",
                "http://catalog.example/wp-json/wp/v2/posts?page=$page&per_page=10&_embed=1",
                "https://mirror.example/wp-json/wp/v2/posts?page=$page&per_page=10&_embed=1"
            )

            // Hosts are tried in order, and the first successful response whose trimmed body
            // starts with [ or { wins. An exception from one host is only logged before moving to
            // the next. If every host fails, jsonStringToParse stays null.
            for (retroUrl in urlsFallback) {
                try {
                    val response = RetrofitClient.annyeongApi.getRawUrl(retroUrl)
                    if (response.isSuccessful && response.body() != null) {
                        val body = response.body()!!.string().trim()
                        if (body.startsWith("[") || body.startsWith("{")) {
                            jsonStringToParse = body
                            // totalPages changes only when this header parses as an integer;
                            // otherwise the previous value is kept.
                            val totalPagesStr = response.headers()["X-WP-TotalPages"]
                            totalPagesStr?.toIntOrNull()?.let { totalPages.value = it }
                            break
                        }
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }
        } else {
            // Category / Search filters, scraping pagination of site
            val url = if (categoryUrl.isBlank()) {
                val encodedQuery = URLEncoder.encode(query, "UTF-8")
                if (page > 1) {
                    "https://catalog.example/page/$page/?s=$encodedQuery"
                } else {
                    "https://catalog.example/?s=$encodedQuery"
                }
            } else {
                if (page <= 1) {
                    categoryUrl
                } else {
                    if (categoryUrl.contains("?")) {
                        val parts = categoryUrl.split("?", limit = 2)
                        val base = if (parts[0].endsWith("/")) parts[0] else "${parts[0]}/"
                        "${base}page/$page/?${parts[1]}"
                    } else {
                        if (categoryUrl.endsWith("/")) {
                            "${categoryUrl}page/$page/"
                        } else {
                            "$categoryUrl/page/$page/"
                        }
                    }
                }
            }

            val resp = RetrofitClient.annyeongApi.getRawUrl(url)
            if (resp.isSuccessful) {
                val html = resp.body()?.string()
                if (html != null) {
                    // 1. Extract IDs
                    val ids = Regex("onclick=\"likeThis\\((\\d+)\\);").findAll(html)
                        .map { matchResult -> matchResult.groupValues[1] }
                        .distinct()
                        .toList()

                    // 2. Extract max page from the paginator
                    val maxPaginatorPage = if (categoryUrl.isBlank()) {
                        // Search pages count only paginator links that point at the search URL,
                        // while category pages take the highest /page/N/ number found anywhere in
                        // the HTML.
                        Regex("href=\"https://catalog\\.example/page/(\\d+)/\\?s=[^\"]*").findAll(html)
                            .mapNotNull { matchResult -> matchResult.groupValues[1].toIntOrNull() }
                            .maxOrNull()
                    } else {
                        Regex("/page/(\\d+)/").findAll(html)
                            .mapNotNull { matchResult -> matchResult.groupValues[1].toIntOrNull() }
                            .maxOrNull()
                    }
                    // If no paginator number is found, a single page is assumed.
                    totalPages.value = maxPaginatorPage ?: 1

                    // 3. Fetch details of scraped IDs via WP-JSON API Include filter, ensuring they remain in proper order
                    if (ids.isNotEmpty()) {
                        // For example, scraped IDs [12, 7] give include=12,7. Setting
                        // orderby=include keeps that scraped order, and per_page=20 caps how many
                        // posts come back.
                        val includeStr = ids.joinToString(",")
                        val apiUrl = "https://catalog.example/wp-json/wp/v2/posts?include=$includeStr&orderby=include&per_page=20&_embed=1"
                        val detailResp = RetrofitClient.annyeongApi.getRawUrl(apiUrl)
                        if (detailResp.isSuccessful) {
                            // The detail body is used only if it is a JSON array; anything else
                            // leaves jsonStringToParse null and leads to the no-response message.
                            jsonStringToParse = detailResp.body()?.string()?.trim()?.takeIf { it.startsWith("[") }
                        }
                    } else {
                        // A results page with no IDs becomes an empty array, so the list is
                        // cleared and the load reports zero items instead of an error.
                        jsonStringToParse = "[]"
                    }
                }
            }
        }

        if (jsonStringToParse == null) {
            _catalogContent.value = emptyList()
            finalErrorMsg = "پاسخی از سایت دریافت نشد."
        } else {
            var jsonArray: JSONArray
            if (jsonStringToParse.startsWith("[")) {
                jsonArray = JSONArray(jsonStringToParse)
            } else {
                // An object-shaped body is unwrapped from the first of posts, data or contents
                // that holds an array, or else becomes an empty array.
                val json = JSONObject(jsonStringToParse)
                jsonArray = json.optJSONArray("posts")
                    ?: json.optJSONArray("data")
                    ?: json.optJSONArray("contents")
                    ?: JSONArray()
            }

            val pageList = mutableListOf<ContentEntity>()
            val n = jsonArray.length()
            for (i in 0 until n) {
                // Non-object entries and posts the parser rejects are skipped, so totalAdded
                // counts only stored items. The array index is passed to the parser.
                val obj = jsonArray.optJSONObject(i) ?: continue
                val parsed = PrmzParser.parsePostJson(obj, i, false) ?: continue
                repository.insertContent(parsed.content)
                pageList.add(parsed.content)
                totalAdded++
            }

            // Publish the parsed content
            _catalogContent.value = pageList

            // If this is the unfiltered home page 1, cache it and check its softsubs
            if (query.isBlank() && categoryUrl.isBlank() && page == 1) {
                // Only the unfiltered first page is cached here.
                homePage1Cache = pageList
                try {
                    // Failures in the softsub check are swallowed, so they cannot turn a
                    // successful load into an error toast.
                    SoftsubChecker.checkPage1Softsubs(getApplication<Application>().applicationContext)
                } catch (_: Exception) {}
            }

            lastSyncStatus.value = if (query.isNotBlank()) {
                "جستجو کامل شد صفحه $page ($totalAdded مطلب)"
            } else {
                "صفحه $page با موفقیت دریافت شد ($totalAdded مطلب)"
            }
        }

    } catch (e: Exception) {
        // Posts inserted before the exception stay in the repository. If the exception is thrown
        // before publishing, _catalogContent keeps its previous value.
        e.printStackTrace()
        finalErrorMsg = "خطا در دریافت اطلاعات: ${e.localizedMessage}"
    } finally {
        isSyncing.value = false
        val appContext = getApplication<Application>().applicationContext
        // The toast is created on the main thread, after isSyncing has already been cleared in
        // every outcome.
        withContext(Dispatchers.Main) {
            if (finalErrorMsg != null) {
                Toast.makeText(appContext, finalErrorMsg, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
