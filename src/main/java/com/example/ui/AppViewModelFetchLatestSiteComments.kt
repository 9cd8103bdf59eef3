/*
 * Loads one page of approved site comments, with their post and parent comment embedded, and turns
 * each JSON entry into a SiteCommentItem. It publishes the result through the view model's state
 * holders: _isLoadingSiteComments, _siteCommentsPage, _latestSiteComments and
 * _hasMoreSiteComments. Page 1 replaces the whole list, and later pages append only comments whose
 * ids are not already listed. Any exception is printed and swallowed, and the loading flag is
 * cleared in finally whatever the outcome.
 */
package com.example.ui

import com.example.api.RetrofitClient
import com.example.utils.PrmzParser
import org.json.JSONArray
import org.json.JSONObject

suspend fun AppViewModel.fetchLatestSiteCommentsPage(page: Int, forceRefresh: Boolean) {
    // Only a request for page 1 raises the loading flag, so a forced refresh called with page 3
    // reloads page 1 without setting it, while finally still clears it.
    if (page == 1) {
        _isLoadingSiteComments.value = true
    }

    try {
        // forceRefresh wins over page: page 3 with forceRefresh loads page 1. The page is stored
        // before the request, so it stays recorded even if the request fails.
        val actualPage = if (forceRefresh) 1 else page
        _siteCommentsPage.value = actualPage

        // Fetch the raw comments JSON, with embedded post and parent comment data
        val customUrl = "https://comments-site.example/wp-json/wp/v2/comments?status=approve&per_page=${AppViewModel.COMMENTS_PER_PAGE}&page=$actualPage&_embed=1"
        val response = RetrofitClient.annyeongApi.getRawUrl(customUrl)
        // A failed status or empty body skips all parsing, leaving the list and hasMore unchanged.
        if (response.isSuccessful && response.body() != null) {
            val jsonStr = response.body()!!.string()
            val jsonArray = JSONArray(jsonStr)
            
            val items = mutableListOf<SiteCommentItem>()
            for (i in 0 until jsonArray.length()) {
                // Entries that are not objects are skipped, and a missing id or post defaults to
                // 0.
                val obj = jsonArray.optJSONObject(i) ?: continue
                val id = obj.optInt("id", 0)
                val postId = obj.optInt("post", 0)
                val authorName = obj.optString("author_name", "کاربر").ifBlank { "کاربر" }
                
                val avatarObj = obj.optJSONObject("author_avatar_urls")
                // A missing or empty 96 entry falls back to the 48 entry; only a missing avatar
                // object yields an empty string.
                val authorAvatar = avatarObj?.optString("96")?.ifEmpty { null } ?: avatarObj?.optString("48") ?: ""
                
                val dateRaw = obj.optString("date", "")
                val dateFormatted = formatRelativeTime(dateRaw)
                
                val contentObj = obj.optJSONObject("content")
                val contentRaw = contentObj?.optString("rendered") ?: ""
                val parsedContent = cleanCommentContent(contentRaw)
                
                // Without a link field one is built from the post and comment ids, so post 12 and
                // comment 34 give ?p=12#comment-34.
                val link = obj.optString("link", "https://comments-site.example/?p=$postId#comment-$id")
                val parentId = obj.optInt("parent", 0)

                val embedded = obj.optJSONObject("_embedded")
                
                // Extract post title and featured image from the embedded parent post
                val upPostsArr = embedded?.optJSONArray("up")
                // Only the first embedded up entry supplies the title and image.
                val upPost = upPostsArr?.optJSONObject(0)
                val postTitleRendered = upPost?.optJSONObject("title")?.optString("rendered") ?: ""
                var postTitleParsed = PrmzParser.parseCleanTitle(postTitleRendered)

                val yoastObj = upPost?.optJSONObject("yoast_head_json")
                val featuredImageUrl = yoastObj?.optJSONArray("og_image")
                    ?.optJSONObject(0)
                    ?.optString("url") ?: ""

                // Extract parent comment from in-reply-to
                var parentAuthorName = ""
                var parentContent = ""
                val replyToArr = embedded?.optJSONArray("in-reply-to")
                // Only the first in-reply-to entry is read; without one the parent fields stay
                // empty for the lookup below.
                if (replyToArr != null && replyToArr.length() > 0) {
                    val parentObj = replyToArr.optJSONObject(0)
                    if (parentObj != null) {
                        parentAuthorName = parentObj.optString("author_name", "کاربر").ifBlank { "کاربر" }
                        val parentContentRaw = parentObj.optJSONObject("content")?.optString("rendered") ?: ""
                        parentContent = cleanCommentContent(parentContentRaw)
                    }
                }

                // Comments with id 0, or with content blank after cleaning, are dropped and do not
                // count toward the page size check.
                if (id > 0 && parsedContent.isNotBlank()) {
                    if (postTitleParsed.isBlank()) postTitleParsed = "محتوای شماره $postId"
                    // Likes are taken from both the JSON object and the raw rendered HTML.
                    val extractedLikes = extractLikesCount(obj, contentRaw)
                    items.add(
                        SiteCommentItem(
                            id = id,
                            postId = postId,
                            postTitle = postTitleParsed,
                            postPosterUrl = featuredImageUrl,
                            authorName = authorName,
                            authorAvatarUrl = authorAvatar,
                            rawDate = dateRaw,
                            formattedDate = dateFormatted,
                            content = parsedContent,
                            link = link,
                            parentId = parentId,
                            parentAuthorName = parentAuthorName,
                            parentContent = parentContent,
                            likesCount = extractedLikes
                        )
                    )
                }
            }

            // Fill in missing parent content from this page or from already loaded comments
            val populatedItems = items.map { item ->
                if (item.parentId > 0 && item.parentContent.isBlank()) {
                    // The current page is searched before the published list. On a hit the parent
                    // content is copied, and the author is filled only if still blank.
                    val cached = items.find { it.id == item.parentId } 
                        ?: _latestSiteComments.value.find { it.id == item.parentId }
                    
                    if (cached != null) {
                        item.copy(
                            parentAuthorName = item.parentAuthorName.ifBlank { cached.authorName },
                            parentContent = cached.content
                        )
                    } else {
                        item
                    }
                } else {
                    item
                }
            }

            // An empty page clears the list only on page 1; in both cases paging stops.
            if (populatedItems.isEmpty()) {
                if (actualPage == 1) {
                    _latestSiteComments.value = emptyList()
                }
                _hasMoreSiteComments.value = false
            } else {
                // hasMore uses the count after filtering, so a full page with one dropped comment,
                // 19 kept of 20, ends paging.
                if (actualPage == 1) {
                    _latestSiteComments.value = populatedItems
                } else {
                    val currentList = _latestSiteComments.value
                    val currentIds = currentList.map { it.id }.toSet()
                    // Filtering by id keeps a comment returned again on a later page from being
                    // listed twice.
                    val uniqueNew = populatedItems.filter { it.id !in currentIds }
                    _latestSiteComments.value = currentList + uniqueNew
                }
                // if loaded count is 20, we probably have a next page
                _hasMoreSiteComments.value = populatedItems.size >= AppViewModel.COMMENTS_PER_PAGE
            }
        }
    } catch (e: Exception) {
        // Network and JSON errors alike leave the list as it was, though the page number is
        // already updated.
        e.printStackTrace()
    } finally {
        // Runs after success, an error, or a skipped response.
        _isLoadingSiteComments.value = false
    }
}
