/*
 * Checks the rules behind the details screen by calling its functions and the view model directly,
 * with no UI composed. The helpers c and ep build comments and episodes that set only the fields
 * each test changes. Each test feeds a fixed list into one rule and asserts the exact order of the
 * output. The rules covered are thread folding, comment sorting, spoiler parsing, quality links
 * with their version tags, and batch download grouping. Only the sort test needs the Robolectric
 * application, which it uses to construct AppViewModel.
 */
package com.example.ui.screens

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.data.EpisodeEntity
import com.example.ui.AppViewModel
import com.example.ui.CommentItem
import com.example.ui.components.parseCommentContent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules under the details screen: threads, comment order, spoilers, versions, batch options. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DetailsRulesTest {
    /**
     * Author and text are derived from id. A parent of 0 marks a top-level comment, which the
     * roots filter in the sort test relies on.
     */
    private fun c(id: Int, parent: Int = 0, likes: Int = 0, pending: Boolean = false) =
        CommentItem(id, "a$id", "", "", "text $id", parentId = parent, likesCount = likes, isPending = pending)

    /**
     * packed goes into url1080p, the field these tests fill with "label|url;;label|url" lists.
     * u480 and u720 give plain links.
     */
    private fun ep(n: Int, packed: String = "", u480: String = "", u720: String = "") =
        EpisodeEntity(contentId = 1, episodeNumber = n, title = "قسمت $n", url480p = u480, url720p = u720, url1080p = packed)

    @Test
    fun threadsFoldRepliesKeepOrderAndTreatOrphansAsTopLevel() {
        // 9 and 3 are roots. 4 and 6 reply to 3, and 5 replies to 4. 7 points at 99, which is not
        // in the list.
        val list = listOf(c(9), c(3), c(4, parent = 3), c(5, parent = 4), c(6, parent = 3), c(7, parent = 99))
        val folded = buildCommentDisplayItems(list, emptySet())
        // With nothing expanded, only roots show, in input order. 7 counts as a root because its
        // parent is missing.
        assertEquals(listOf(9, 3, 7), folded.map { it.comment.id })
        // Comment 3 has two direct replies, 4 and 6. Reply 5 hangs under 4 and is not counted
        // here.
        assertEquals(2, folded[1].repliesCount)

        // Expanding 3 and 4 places their replies right after them. Depth grows by one per level,
        // so 4 and 6 are at 1 and 5 is at 2.
        val open = buildCommentDisplayItems(list, setOf(3, 4))
        assertEquals(listOf(9, 3, 4, 5, 6, 7), open.map { it.comment.id })
        assertEquals(listOf(0, 0, 1, 2, 1, 0), open.map { it.depth })
        // Ancestors run from the parent outward: 4, then 3.
        assertEquals(listOf(4, 3), commentAncestorIds(list, 5))
    }

    @Test
    fun sortOrdersKeepPendingCommentsFirst() {
        // Sorting acts on the view model's comment flow, so the test builds a real AppViewModel
        // and writes _selectedContentComments directly.
        val vm = AppViewModel(ApplicationProvider.getApplicationContext<Application>())
        // -1 is pending. Roots 1, 2 and 3 have 5, 9 and 1 likes, and 4 and 5 reply to 3.
        vm._selectedContentComments.value = listOf(c(-1, pending = true), c(1, likes = 5), c(2, likes = 9), c(3, likes = 1), c(4, parent = 3), c(5, parent = 3))
        fun roots() = vm.selectedContentComments.value.filter { it.parentId == 0 }.map { it.id }
        vm.setCommentSortType(CommentSortType.OLDEST)
        // OLDEST gives ascending ids, with the pending comment ahead of them.
        assertEquals(listOf(-1, 1, 2, 3), roots())
        vm.setCommentSortType(CommentSortType.MOST_LIKES)
        // MOST_LIKES orders 9 > 5 > 1, so the roots run 2, 1, 3, still after -1.
        assertEquals(listOf(-1, 2, 1, 3), roots())
        vm.setCommentSortType(CommentSortType.MOST_REPLIES)
        // Only the first two roots are checked: 3 has the only replies, and the tie between 1 and
        // 2 is left open.
        assertEquals(-1, roots()[0])
        assertEquals(3, roots()[1])
        vm.setCommentSortType(CommentSortType.NEWEST)
        // NEWEST reverses id order among the other roots while -1 stays first.
        assertEquals(listOf(-1, 3, 2, 1), roots())
    }

    @Test
    fun spoilerTagsSplitTheTextAndNameTheBlock() {
        // The text around the tag becomes Normal parts, and their edge spaces are kept.
        val parts = parseCommentContent("اول [spoiler title=\"پایان\"]او می‌میرد[/spoiler] آخر")
        assertEquals(
            listOf(CommentTextPart.Normal("اول "), CommentTextPart.Spoiler("پایان", "او می‌میرد"), CommentTextPart.Normal(" آخر")),
            parts
        )
        // Unclosed: runs to the next opening tag, then to the end
        val open = parseCommentContent("[spoiler]a[SPOILER=\"دو\"]b")
        // An untitled tag gets a default title. Tag matching ignores case and accepts the ="..."
        // form as well as title="...".
        assertEquals(listOf(CommentTextPart.Spoiler("اسپویلر", "a"), CommentTextPart.Spoiler("دو", "b")), open)
        // Blank input gives no parts, not a single empty Normal part.
        assertEquals(emptyList<CommentTextPart>(), parseCommentContent("  "))
    }

    @Test
    fun linksAreReadPackedOrPlainAndSortedIntoVersions() {
        // Three entries separated by ";;", each written as label|url.
        val packed = ep(1, "1080p|https://h/a.1080p.WEB-DL.mp4;;720p (سافت‌ساب)|https://h/SS/a.720p.SS.mp4;;720p (HDTV)|https://h/a.720p.HDTV.mp4")
        val links = episodeQualityLinks(packed)
        // Keys keep the packed order and the full labels, parenthesised suffixes included.
        assertEquals(listOf("1080p", "720p (سافت‌ساب)", "720p (HDTV)"), links.keys.toList())
        // Each label and URL pair maps to a version tag: the WEB-DL, SS and HDTV links give WEB,
        // SS and TV.
        assertEquals(listOf("WEB", "SS", "TV"), links.map { (l, u) -> linkVersion(l, u) })
        // A softsub marker in the URL alone gives SS, even with a plain label.
        assertEquals("SS", linkVersion("480p", "https://h/x.softsub.mp4"))
        // With no packed field, the plain fields are read with 720p before 480p.
        assertEquals(listOf("720p", "480p"), episodeQualityLinks(ep(2, u480 = "https://h/b.mp4", u720 = "https://h/c.mp4")).keys.toList())
    }

    @Test
    fun batchOptionsSplitSoftSubFromOriginalByQuality() {
        val (softSub, original) = buildBatchDownloadOptions(
            listOf(
                ep(1, "720p|https://h/1.720.mp4;;720p (سافت‌ساب)|https://h/SS/1.720.SS.mp4"),
                ep(2, "720p|https://h/2.720.mp4;;1080p|https://h/2.1080.mp4")
            )
        )
        // Only episode 1 has a soft-sub link, at 720p.
        assertEquals(listOf("720p"), softSub.qualities)
        // The soft-sub entry uses the SS link, not that episode's plain 720p link.
        assertEquals(listOf("https://h/SS/1.720.SS.mp4"), softSub.episodesMap["720p"]!!.map { it.url })
        assertEquals(true, softSub.episodesMap["720p"]!!.all { it.isSoftSub })
        // Qualities appear in first-seen order across episodes: 720p from episode 1, then 1080p
        // from episode 2.
        assertEquals(listOf("720p", "1080p"), original.qualities)
        // Entries keep their episode titles, in episode order.
        assertEquals(listOf("قسمت 1", "قسمت 2"), original.episodesMap["720p"]!!.map { it.episodeTitle })
    }
}
