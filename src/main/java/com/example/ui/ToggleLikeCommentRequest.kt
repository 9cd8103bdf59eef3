/*
 * Sends a vote on one comment to a WordPress admin-ajax endpoint as a form post, then applies the
 * count the server returns. Every exception is printed and swallowed, so callers never see a
 * failure.
 */
package com.example.ui

import com.example.api.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun AppViewModel.toggleLikeCommentRequest(postId: Int?, isLiked: Boolean, commentId: Int) {
    try {
        // Tries the argument first, then the comment's own post in the latest list, then the daily
        // post's real id, then currentCommentsPostId; if all are null, no request is sent.
        val resolvedPostId = postId
            ?: _latestSiteComments.value.find { it.id == commentId }?.postId
            ?: _dailySuggestedPost.value?.id?.let { toRealPostId(it) }
            ?: currentCommentsPostId
            ?: return

        val ajaxUrl = "https://comments.example/wp-admin/admin-ajax.php"
        // Voting on an already-liked comment sends -1 to undo the like; otherwise it sends 1.
        val voteType = if (isLiked) "-1" else "1"

        val formParams = mapOf(
            "action" to "wpdVoteOnComment",
            "commentId" to commentId.toString(),
            "voteType" to voteType,
            "postId" to resolvedPostId.toString()
        )

        val response = RetrofitClient.annyeongApi.postFormUrlEncoded(ajaxUrl, formParams)
        if (response.isSuccessful && response.body() != null) {
            val responseBody = response.body()!!.string()

            // A body that is not valid JSON ends the call silently.
            val jsonParsedObject = try {
                JSONObject(responseBody)
            } catch (_: Exception) {
                null
            } ?: return

            // Reads the vote fields from the nested "data" object when one exists, otherwise from
            // the top level.
            val dataTarget = jsonParsedObject.optJSONObject("data") ?: jsonParsedObject

            // The vote count may come under any of these keys
            val rawVotesString = dataTarget.optString("votes")
                .ifEmpty { dataTarget.optString("votesCount") }
                .ifEmpty { dataTarget.optString("wc_like") }

            // A value that is not an integer, such as an empty string, falls back to a numeric
            // "votes" field, where -1 means no count.
            val officialParsedVotes = rawVotesString.toIntOrNull()
                ?: dataTarget.optInt("votes", -1)

            if (officialParsedVotes >= 0) {
                // The UI state is updated on the main thread.
                withContext(Dispatchers.Main) {
                    applyCommentVotes(commentId, officialParsedVotes)
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
