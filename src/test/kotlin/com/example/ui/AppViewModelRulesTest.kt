/*
 * Tests, with no network, the rules that the app's view model and its top-level helpers rest on.
 * These are the HTML parsers for subscription status and orders, the comment and content
 * comparators, likes extraction, relative time, comment text cleanup, broadcast-day reading,
 * teaser detection, navigation, signed-out refusals and theme persistence. Each test builds its
 * own AppViewModel, so in-memory state starts fresh. The signed-out test first deletes stored
 * users so that no earlier account signs the new view model in, and the theme test reads the
 * stored mode back through a second instance.
 */
package com.example.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.data.ContentEntity
import com.example.data.EpisodeEntity
import com.example.ui.screens.CommentSortType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Rules, parsers and branches the view model's jobs rest on (no network). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppViewModelRulesTest {
    /**
     * Robolectric supplies this context; every AppViewModel and the Repository in these tests are
     * built on it, so they share one database and one set of stored settings.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Builds a comment from just an id, a likes count and a parent id; parent 0 marks a top-level
     * comment, which is how the descendant counts and top-level filters here read it.
     */
    private fun c(id: Int, likes: Int = 0, parent: Int = 0) =
        CommentItem(id, "a", "", "", "متن", parentId = parent, likesCount = likes)

    /**
     * Builds a SERIES row whose only varying fields are id, views, title, status and trailer URL,
     * the inputs that the sorting and teaser rules read.
     */
    private fun content(id: Int, views: Int, title: String = "t", status: String = "COMPLETED", trailer: String = "") =
        ContentEntity(id = id, title = title, englishTitle = "", synopsis = "", posterPath = "", backdropPath = "",
            actors = "", genres = "", contentType = "SERIES", year = "2025", rating = 0f, status = status,
            trailerUrl = trailer, views = views)

    @Test
    fun subscriptionStatusParsesDaysNoPlanAndUnknownPages() {
        val vm = AppViewModel(app)
        // The first value says the page was recognised as a subscription page, the second is the
        // days left: a no-active-plan page with 0 in the remaining-days span gives true to 0, and
        // the plan table row adds nothing.
        assertEquals(true to 0, vm.parseSubscriptionStatusFromHtml(
            "<p>اشتراک فعالی ندارید</p><p>روزهای باقی مانده: <span class=\"remaining-days\">0</span> روز</p>" +
                "<table><tr><td>1</td><td>اشتراک ۳۰ روزه</td></tr></table>"))
        // Persian digits inside markup are read as a number, so the bold ۴۵ yields 45.
        assertEquals(true to 45, vm.parseSubscriptionStatusFromHtml("<p>روزهای باقی مانده: <b>۴۵</b> روز</p>"))
        // The count may also come before the remaining-days phrase, here 12 in Latin digits.
        assertEquals(true to 12, vm.parseSubscriptionStatusFromHtml("<div>12 روز باقی مانده</div>"))
        // An expired-plan message with no number is still a recognised page, with 0 days.
        assertEquals(true to 0, vm.parseSubscriptionStatusFromHtml("<p>اشتراک شما به پایان رسیده است</p>"))
        // A login form, or an empty body, is not a subscription page, so the first value is false.
        assertEquals(false to 0, vm.parseSubscriptionStatusFromHtml("<form><input name=\"password\"></form>"))
        assertEquals(false to 0, vm.parseSubscriptionStatusFromHtml(""))
    }

    @Test
    fun ordersParseOnlyPaidRowsAsPurchases() {
        // The header row, which has only th cells, yields no transaction, while each data row
        // becomes one whatever its status.
        val (txs, reserved) = parseUserTransactionsFromHtml(
            "<table><tr><th>شماره</th></tr>" +
                "<tr><td>7</td><td>اشتراک یک ماهه</td><td>150000</td><td>پرداخت نشده</td></tr>" +
                "<tr><td>8</td><td>اشتراک سه ماهه</td><td>390000</td><td>1403/05/01</td><td>پرداخت موفق</td></tr>" +
                "<tr><td>9</td><td>x</td><td>1</td><td>ناموفق</td></tr></table>" +
                "<div class=\"reserved-plan\">اشتراک سه ماهه\n90 روز <a href=\"/panel/reserve/activate\">فعال‌سازی</a></div>")
        assertEquals(listOf("7", "8", "9"), txs.map { it.id })
        // Only row 8, marked as a successful payment, counts as paid; the rows marked unpaid and
        // failed do not.
        assertEquals(listOf(false, true, false), txs.map { it.isPaid })
        // The paid row carries one extra cell, and its date value is what date returns.
        assertEquals("1403/05/01", txs[1].date)
        // The reserved-plan block gives its day count, 90, and its relative activation path
        // resolved against the site's base address.
        assertEquals(90, reserved!!.days)
        assertEquals("https://prdl.ir/panel/reserve/activate", reserved.activateUrl)
        // With no reserved-plan block in the page, the second value is null.
        assertEquals(null, parseUserTransactionsFromHtml("<p>هیچ</p>").second)
    }

    @Test
    fun commentSortsUseThePageComparators() {
        // Likes are 9, 5, 5, 0 and 0 for ids 1, 2, 3, 4 and 5; comment 4 answers 2 and comment 5
        // answers 4, so 2 heads a chain of two.
        val list = listOf(c(2, likes = 5), c(1, likes = 9), c(3, likes = 5), c(4, parent = 2), c(5, parent = 4))
        assertEquals(listOf(5, 4, 3, 2, 1), list.sortedWith(FirstPageIdDescending()).map { it.id })
        assertEquals(listOf(1, 2, 3, 4, 5), list.sortedWith(NextPageIdAscending()).map { it.id })
        // Likes descending puts 1 (9 likes) first, then 2 and 3, which tie at 5; only three are
        // checked because 4 and 5 tie at zero.
        assertEquals(listOf(1, 2, 3), list.sortedWith(FirstPageLikesDescending()).take(3).map { it.id })
        val children = list.groupBy { it.parentId }
        // The count goes down the whole chain: 2 has child 4, which has child 5, giving 2, while 5
        // has no children and gives 0.
        assertEquals(2, getDescendantsCount(children, 2))
        assertEquals(0, getDescendantsCount(children, 5))
        // Sorting by descendant count puts 2 first, because its two descendants beat the one under
        // 4.
        assertEquals(2, list.sortedWith(NextPageDescendantsDescending(children)).first().id)
        // Top comments: likes, then newer id first
        assertEquals(listOf(1, 3, 2), list.sortedWith(ThenByIdDescendingComparator(LikesCountDescendingComparator())).take(3).map { it.id })
    }

    @Test
    fun pendingCommentsStayOnTopWhenTheSortChanges() {
        val vm = AppViewModel(app)
        // A pending comment has a negative id here and sits between two posted ones, so any
        // re-sort has to lift it out.
        vm._selectedContentComments.value = listOf(c(1, likes = 1), c(-4).copy(isPending = true), c(2, likes = 8))
        // MOST_LIKES orders the posted comments 2 (8 likes) then 1, and the pending one, with 0
        // likes, still stays ahead of both.
        vm.setCommentSortType(CommentSortType.MOST_LIKES)
        assertEquals(listOf(-4, 2, 1), vm.selectedContentComments.value.map { it.id })
        // Under OLDEST the posted comments run by ascending id; -4 would lead by id anyway, so it
        // is the MOST_LIKES check that shows the pending rule at work.
        vm.setCommentSortType(CommentSortType.OLDEST)
        assertEquals(listOf(-4, 1, 2), vm.selectedContentComments.value.map { it.id })
    }

    @Test
    fun viewsSortBreaksTiesByNewerId() {
        // The views are 900, 900, 500 and 1000: 9 leads on views, then the 900 tie goes to the
        // higher id, 7 before 4, and 2 comes last.
        val list = listOf(content(4, 900), content(7, 900), content(2, 500), content(9, 1000))
        assertEquals(listOf(9, 7, 4, 2), list.sortedWith(IdDescendingTieBreaker(ViewsDescendingComparator())).map { it.id })
        // Downloaded songs sort by most recent modification, so lastModified 3 comes before 1.
        val songs = listOf(DownloadedSongItem("a", "a", lastModified = 1), DownloadedSongItem("b", "b", lastModified = 3))
        assertEquals("b", songs.sortedWith(DownloadedSongsByLastModifiedDesc()).first().filePath)
    }

    @Test
    fun likesCountReadsJsonFieldsThenHtml() {
        // A top-level votes field is read first.
        assertEquals(12, extractLikesCount(JSONObject("{\"votes\":12}"), ""))
        // A nested meta wpdiscuz_votes array holding a numeric string also gives the count, here
        // 4.
        assertEquals(4, extractLikesCount(JSONObject("{\"meta\":{\"wpdiscuz_votes\":[\"4\"]}}"), ""))
        // With no usable JSON field, the count falls back to the vote-result element in the
        // comment HTML.
        assertEquals(6, extractLikesCount(JSONObject("{}"), "<div class=\"wpd-vote-result\">6</div>"))
        // A negative count and a non-numeric value both end up as 0.
        assertEquals(0, extractLikesCount(JSONObject("{\"votes\":-3}"), ""))
        assertEquals(0, extractLikesCount(JSONObject("{\"votes\":\"x\"}"), ""))
    }

    @Test
    fun relativeTimeCoversEachRangeAndKeepsBadDates() {
        // A fixed reference instant is parsed in the same local format as the inputs, so each case
        // is an exact offset from it and does not depend on the real clock.
        val now = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).parse("2026-06-21T12:00:00")!!.time
        // Thirty seconds earlier falls in the just-now range; five minutes gives a minute count,
        // three hours an hour count and two days a day count.
        assertEquals("همین الان", formatRelativeTime("2026-06-21T11:59:30", now))
        assertEquals("5 دقیقه پیش", formatRelativeTime("2026-06-21T11:55:00", now))
        assertEquals("3 ساعت پیش", formatRelativeTime("2026-06-21T09:00:00", now))
        assertEquals("2 روز پیش", formatRelativeTime("2026-06-19T12:00:00", now))
        // Fourteen days back reads as 2 weeks, about 121 days as 4 months and about 385 days as 1
        // year.
        assertEquals("2 هفته پیش", formatRelativeTime("2026-06-07T12:00:00", now))
        assertEquals("4 ماه پیش", formatRelativeTime("2026-02-20T12:00:00", now))
        assertEquals("1 سال پیش", formatRelativeTime("2025-06-01T12:00:00", now))
        // Text that does not parse as a timestamp comes back unchanged.
        assertEquals("دیروز؟", formatRelativeTime("دیروز؟", now))
    }

    @Test
    fun commentHtmlBecomesPlainText() {
        // Numeric and named entities are decoded, br becomes a newline, runs of spaces shrink to
        // one, and the break between paragraphs becomes a blank line.
        assertEquals("سلام “دنیا” & <تو>\nخط دوم\n\nبند دوم",
            cleanCommentContent("<p>سلام &#8220;دنیا&#8221; &amp; &lt;تو&gt;<br />خط   دوم</p>\n<p>بند دوم</p>"))
        // Input made only of whitespace cleans to an empty string.
        assertEquals("", cleanCommentContent("  "))
    }

    @Test
    fun broadcastDaysAreReadInWeekOrder() {
        // A day name is found inside a longer phrase.
        assertEquals(listOf("شنبه"), broadcastDaysOf("پخش از شنبه ها"))
        // Days come back in week order whatever order the text uses, and a two-part name matches
        // whether it is written with a space or with a zero-width non-joiner.
        assertEquals(listOf("یکشنبه", "سه‌شنبه", "جمعه"), broadcastDaysOf("جمعه و یک شنبه و سه\u200cشنبه"))
        // A date with no day name gives an empty list.
        assertTrue(broadcastDaysOf("تاریخ پخش: 1403/05/10").isEmpty())
    }

    @Test
    fun teasersAndTrailersAreRecognised() {
        val vm = AppViewModel(app)
        // An ordinary episode on a plain host, with no teaser word anywhere.
        val ep = EpisodeEntity(contentId = 1, episodeNumber = 1, title = "قسمت 1", url480p = "https://h/e1.mp4", url720p = "", url1080p = "")
        // A completed title with an ordinary episode is not a teaser.
        assertFalse(vm.isTeaserOrTrailer(content(1, 0), ep))
        // COMING_SOON status is enough on its own; so is a trailer word in the title even with no
        // episode, a teaser word in the episode's duration field, or a trailer host in the episode
        // URL.
        assertTrue(vm.isTeaserOrTrailer(content(1, 0, status = "COMING_SOON"), ep))
        assertTrue(vm.isTeaserOrTrailer(content(1, 0, title = "Official Trailer"), null))
        assertTrue(vm.isTeaserOrTrailer(content(1, 0), ep.copy(duration = "تیزر رسمی")))
        assertTrue(vm.isTeaserOrTrailer(content(1, 0), ep.copy(url480p = "https://dl.uptrailer.ir/a.mp4")))
        // An episode URL equal to the content's trailer URL also marks a trailer, and the
        // comparison ignores letter case.
        assertTrue(vm.isTeaserOrTrailer(content(1, 0, trailer = "https://H/E1.mp4"), ep))
    }

    @Test
    fun navigationKeepsABackStackAndHomeClearsIt() {
        val vm = AppViewModel(app)
        vm.navigateTo(Screen.Suggested)
        vm.navigateTo(Screen.Details(10101))
        // Navigating to the same details screen twice leaves a single back-stack entry, so one
        // back step returns to Suggested.
        vm.navigateTo(Screen.Details(10101))
        vm.navigateBack()
        assertEquals(Screen.Suggested, vm.currentScreen.value)
        vm.navigateTo(Screen.Profile)
        // resetHome rebuilds the catalog from this cached first page and clears the applied search
        // query, as the asserts below show.
        vm.homePage1Cache = listOf(content(10101, 1))
        vm.appliedSearchQuery.value = "x"
        vm.resetHome()
        assertEquals(Screen.Catalog, vm.currentScreen.value)
        assertEquals(listOf(10101), vm.catalogContent.value.map { it.id })
        assertEquals("", vm.appliedSearchQuery.value)
        // The reset empties the back stack, so back stays on Catalog.
        vm.navigateBack()
        assertEquals(Screen.Catalog, vm.currentScreen.value)
    }

    @Test
    fun signedOutActionsAreRefused() {
        // Deletes stored accounts so that the view model built next starts signed out.
        kotlinx.coroutines.runBlocking { com.example.data.Repository(com.example.data.AppDatabase.getDatabase(app)).deleteAllUsers() }
        val vm = AppViewModel(app)
        waitFor { true }
        // Wishlist, purchase and refresh are each called with no user, and none of them adds a
        // favourite or opens a payment state.
        vm.toggleWishlist(10101, content(10101, 1))
        vm.purchaseSubscription(1)
        vm.refreshSubscription()
        waitFor { true }
        assertTrue(vm.favoriteContentIds.value.isEmpty())
        assertEquals(null, vm.activePaymentState.value)
        var msg = ""
        // A blank username and an empty password make login report a non-empty message through its
        // callback.
        vm.login(" ", "", ) { _, m -> msg = m }
        assertTrue(msg.isNotBlank())
    }

    @Test
    fun themeCyclesAndIsRemembered() {
        val vm = AppViewModel(app)
        val start = vm.themeMode.value
        // Toggling moves to a different mode, and a fresh view model reads that same mode, so the
        // choice is stored outside the instance.
        vm.toggleThemeMode()
        assertTrue(vm.themeMode.value != start)
        assertEquals(vm.themeMode.value, AppViewModel(app).themeMode.value)
    }
}
