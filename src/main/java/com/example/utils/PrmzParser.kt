/*
 * Turns one WordPress REST post object into a ContentEntity plus lists of download, subtitle,
 * soundtrack and trailer links, using regular expressions over the rendered HTML instead of a DOM
 * parser. parsePostJson is the entry point and calls parseCleanTitle, unescapeHtml,
 * extractProClassText and normalizeSubtitleUrl along the way. cleanPersianTitle and
 * extractPersianTitleFromHtml form a separate title path that parsePostJson does not use. The
 * object holds no state, so every call works only on its arguments. Link entries come back as
 * strings with extra fields appended after ';;' separators, and genres as 'Name|URL' entries
 * joined by ', ', so readers must split them the same way.
 */
package com.example.utils

import android.text.Html
import com.example.data.ContentEntity
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Because this is an object, callers use PrmzParser.x directly, and every pattern below is
 * compiled again on each call since toRegex runs inside the function bodies.
 */
object PrmzParser {
    /**
     * Removes the Persian 'download series', 'download film' and bare 'download' phrases wherever
     * they appear (the patterns are not anchored), then removes a trailing year. A blank input
     * returns the Persian 'new content' placeholder rather than an empty string.
     */
    fun parseCleanTitle(rawTitle: String): String {
        if (rawTitle.isBlank()) return "محتوای جدید"
        var clean = unescapeHtml(rawTitle)
        // Order matters here. The two-word patterns run before the bare 'download' pattern; if the
        // bare one ran first, only its word would be removed and the 'series' or 'film' word after
        // it would stay in the title.
        clean = clean.replace("(?i)دانلود\\s+سریال\\s+".toRegex(), "")
        clean = clean.replace("(?i)دانلود\\s+فیلم\\s+".toRegex(), "")
        clean = clean.replace("(?i)دانلود\\s+".toRegex(), "").trim()
        // Only a 1900–2099 year at the very end is removed. For example, 'X 2023' becomes 'X',
        // while 'X 2023 Part 2' keeps its year because the string does not end with it.
        clean = clean.replace("\\s+\\b(19|20)\\d{2}\\b$".toRegex(), "").trim()
        
        // Fall back to the HTML-unescaped title if nothing is left after cleaning
        return if (clean.isNotBlank()) clean else unescapeHtml(rawTitle)
    }

    /**
     * Rewrites one upload host's '/info/<id>/<name>' page URL into its '/download/<id>/<name>'
     * form over plain http, keeping the numeric id. Every other URL is only trimmed. The filename
     * group stops at '?' or '#', so any query or fragment on an info URL is dropped.
     */
    fun normalizeSubtitleUrl(rawUrl: String): String {
        var url = rawUrl.trim()
        if (url.isBlank()) return url
        // Convert Rozup info pages to direct download links
        val rozupInfoRegex = "(?i)https?://(?:www\\.)?rozup\\.ir/info/(\\d+)/([^?#]+)".toRegex()
        val rozupMatch = rozupInfoRegex.find(url)
        if (rozupMatch != null) {
            val id = rozupMatch.groupValues[1]
            var rawFilename = rozupMatch.groupValues[2]
            // A filename with none of the five subtitle or archive extensions gets '.srt'
            // appended. For example, '/info/123/show' becomes '/download/123/show.srt', while
            // 'show.zip' is kept as it is.
            if (!rawFilename.endsWith(".srt", ignoreCase = true) &&
                !rawFilename.endsWith(".vtt", ignoreCase = true) &&
                !rawFilename.endsWith(".ass", ignoreCase = true) &&
                !rawFilename.endsWith(".zip", ignoreCase = true) &&
                !rawFilename.endsWith(".rar", ignoreCase = true)) {
                rawFilename += ".srt"
            }
            url = "http://rozup.ir/download/$id/$rawFilename"
        }
        return url
    }

    /**
     * Reduces a title to its Persian part. It unescapes the text, removes the download, series and
     * film words, picks the first separator-delimited part that contains Arabic-block letters,
     * cuts that part at the first Latin letter, and removes a trailing year. For example, 'سریال
     * عشق - Love 2020' becomes 'عشق'. A blank input returns "" here, unlike parseCleanTitle.
     */
    fun cleanPersianTitle(rawTitle: String): String {
        if (rawTitle.isBlank()) return ""
        val decoded = unescapeHtml(rawTitle)
        
        var clean = decoded
        clean = clean.replace("(?i)دانلود\\s+سریال\\s+".toRegex(), "")
        clean = clean.replace("(?i)دانلود\\s+فیلم\\s+".toRegex(), "")
        clean = clean.replace("(?i)دانلود\\s+".toRegex(), "")
        // Unlike parseCleanTitle, the bare 'series' and 'film' words are removed even when no
        // 'download' word comes before them.
        clean = clean.replace("(?i)سریال\\s+".toRegex(), "")
        clean = clean.replace("(?i)فیلم\\s+".toRegex(), "")
        clean = clean.trim()
        
        // Separate Persian and English title parts if they are separated by common separators
        val parts = clean.split("\\s*[-–—/|:]\\s*".toRegex())
        var selectedPart: String? = null
        for (part in parts) {
            // U+0600–U+06FF is the Unicode Arabic block, which includes the Persian letters, so
            // one such character is enough for a part to count as the Persian title.
            if (part.any { it in '\u0600'..'\u06FF' }) {
                selectedPart = part.trim()
                break
            }
        }
        
        // A chosen part must have at least two characters after trimming; otherwise the whole
        // cleaned string is kept, so a stray letter cannot replace the title.
        if (!selectedPart.isNullOrBlank() && selectedPart.trim().length >= 2) {
            clean = selectedPart.trim()
        }
        
        // Extract up to the first English character to get the Persian-only prefix
        val persianMatch = "^([\\u0600-\\u06FF\\s0-9\\u200C،ـ!؟()]+)".toRegex().find(clean)
        if (persianMatch != null && persianMatch.value.trim().length >= 2) {
            clean = persianMatch.value.trim()
        }
        
        // Strip trailing years
        clean = clean.replace("\\s+\\b(19|20)\\d{2}\\b$".toRegex(), "").trim()
        
        // If cleaning removes everything, the trimmed raw title is returned, with its HTML still
        // escaped.
        return if (clean.isNotBlank()) clean else rawTitle.trim()
    }

    /**
     * Looks for the first labelled name field ('names', 'program title', 'Persian names', 'Persian
     * name' or 'name', each followed by ':') and returns its cleaned Persian part. When no such
     * field holds Persian text, it falls back to the cleaned rawTitle.
     */
    fun extractPersianTitleFromHtml(htmlContent: String, rawTitle: String = ""): String {
        // Look for labeled names in synopsis or content
        val nameRegex = "(?:نام ها|عنوان برنامه|نام های فارسی|نام فارسی|نام)\\s*:(.*?)(?:<br>|</p>|</li>|\\n|$)".toRegex(RegexOption.IGNORE_CASE)
        val nameMatch = nameRegex.find(htmlContent)
        if (nameMatch != null) {
            // Tags are removed before unescaping, so markup that the unescaping itself produces
            // from escaped entities stays in namePart.
            var namePart = nameMatch.groupValues[1].replace(Regex("<[^>]*>"), "").trim()
            namePart = unescapeHtml(namePart)
            // This split also breaks on underscores, so 'عشق_Love' and 'عشق / Love' both yield
            // 'عشق' as the first Persian part.
            val nameParts = namePart.split("\\s*[-–—_//|:]\\s*".toRegex())
            var foundPart: String? = null
            for (np in nameParts) {
                if (np.any { it in '\u0600'..'\u06FF' }) {
                    foundPart = np.trim()
                    break
                }
            }
            if (!foundPart.isNullOrBlank() && foundPart.trim().length >= 2) {
                return cleanPersianTitle(foundPart.trim())
            } else if (namePart.any { it in '\u0600'..'\u06FF' }) {
                return cleanPersianTitle(namePart.trim())
            }
        }
        // Fallback to parseCleanTitle and ensure it's treated properly
        val fallback = parseCleanTitle(rawTitle)
        if (fallback.any { it in '\u0600'..'\u06FF' }) {
            return cleanPersianTitle(fallback)
        }
        if (fallback.isNotBlank()) return fallback
        // This line runs only when parseCleanTitle gives back a blank string, which happens when
        // rawTitle is not blank but unescapes to nothing, for example when it holds only tags.
        return "محتوای جدید"
    }

    /**
     * Decodes entities and drops tags using Html.fromHtml in legacy mode, then trims the result. A
     * blank input returns "".
     */
    fun unescapeHtml(text: String, preserveLineBreaks: Boolean = false): String {
        if (text.isBlank()) return ""
        var textCopy = text
        // fromHtml treats raw newlines as ordinary whitespace, so turning them into '<br>' first
        // is what keeps line breaks in the plain-text result. parsePostJson relies on this when it
        // splits the content by lines.
        if (preserveLineBreaks) {
            textCopy = textCopy.replace("\r\n", "<br>").replace("\n", "<br>")
        }
        return try {
            Html.fromHtml(textCopy, Html.FROM_HTML_MODE_LEGACY).toString().trim()
        } catch (e: Exception) {
            // If fromHtml throws, the fallback only removes tags, so entities such as '&amp;' stay
            // encoded in the returned text.
            textCopy.replace("<[^>]*>".toRegex(), "").trim()
        }
    }

    /**
     * Returns the text of the first element whose class list contains className as a whole word,
     * using three patterns from strictest to loosest and preferring results 2–120 characters long.
     * className is placed into the pattern as regex source, so it must be a plain word such as
     * 'pro1'. It returns "" for blank HTML or when nothing matches.
     */
    fun extractProClassText(html: String, className: String): String {
        if (html.isBlank()) return ""
        // 1. Try to find elements containing the class exactly or as part of list
        val elementRegex = "<([a-zA-Z0-9]+)[^>]*class=[\"'][^\"']*\\b$className\\b[^\"']*[\"'][^>]*>(.*?)</\\1>".toRegex(setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        // Each body is unescaped and then has any remaining tags removed. Bodies that end up blank
        // are dropped, so an element that holds only an image does not count.
        val matches = elementRegex.findAll(html).map { unescapeHtml(it.groupValues[2]).replace(Regex("<[^>]*>"), "").trim() }.filter { it.isNotBlank() }.toList()
        
        // Filter by ideal length: between 2 and 120 characters for titles/dates
        val ideal = matches.firstOrNull { it.length in 2..120 }
        if (ideal != null) return ideal
        if (matches.isNotEmpty()) return matches.first()
        
        // 2. Fallback: try self-closing or div closing without referencing tag name strictly
        val fallbackRegex = "class=[\"'][^\"']*\\b$className\\b[^\"']*[\"'][^>]*>(.*?)(?:</[a-zA-Z0-9]+>|<br\\s*/?>|$)".toRegex(setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        val fallbackMatches = fallbackRegex.findAll(html).map { unescapeHtml(it.groupValues[1]).replace(Regex("<[^>]*>"), "").trim() }.filter { it.isNotBlank() }.toList()
        val fallbackIdeal = fallbackMatches.firstOrNull { it.length in 2..120 }
        if (fallbackIdeal != null) return fallbackIdeal
        if (fallbackMatches.isNotEmpty()) return fallbackMatches.first()
        
        // 3. Last resort: the text right after the opening tag
        val basicRegex = "class=[\"'][^\"']*\\b$className\\b[^\"']*[\"'][^>]*>([^<]+)".toRegex(RegexOption.IGNORE_CASE)
        val basicMatch = basicRegex.find(html)
        if (basicMatch != null) {
            return unescapeHtml(basicMatch.groupValues[1]).replace(Regex("<[^>]*>"), "").trim()
        }
        
        return ""
    }

    /**
     * Builds the entity and link lists for one post. It returns null when 'id' is missing or 0.
     * orderIndex is copied into the entity unchanged. When extractLinks is false, the download,
     * subtitle and soundtrack lists come back empty, but trailers are still collected.
     */
    fun parsePostJson(item: JSONObject, orderIndex: Int = 0, extractLinks: Boolean = true): PrmzParsedData? {
        val id = item.optInt("id", 0)
        if (id == 0) return null
        
        val titleObj = item.optJSONObject("title")
        // The REST shape stores the title as an object with 'rendered'. The elvis falls back to a
        // plain 'title' string only when that object is absent, because optString returns "" (not
        // null) for a missing 'rendered' key.
        val rawTitle = titleObj?.optString("rendered") ?: item.optString("title")
        val title = parseCleanTitle(rawTitle)
        
        val contentObj = item.optJSONObject("content")
        val contentHtml = contentObj?.optString("rendered") ?: item.optString("content")
        
        // optString returns its "" default for missing keys, so each candidate below is checked
        // with isNotBlank rather than for null.
        val directFeatured = item.optString("featured_media_url", "")
        val jetpackUrl = item.optString("jetpack_featured_media_url", "")
        val srcUrl = item.optString("featured_media_src_url", "")
        
        val yoastHeadJson = item.optJSONObject("yoast_head_json")
        val yoastOgUrl = yoastHeadJson?.optJSONArray("og_image")?.optJSONObject(0)?.optString("url", "") ?: ""
        
        val embedded = item.optJSONObject("_embedded")
        val embeddedMediaUrl = embedded?.optJSONArray("wp:featuredmedia")?.optJSONObject(0)?.optString("source_url", "") ?: ""

        // Image priority runs: direct featured URL, jetpack URL, src URL, the first yoast og_image
        // URL, the embedded media source_url, and finally the first <img src> in the content. It
        // is "" when none of these is found.
        val featuredMediaUrl = if (directFeatured.isNotBlank()) directFeatured
        else if (jetpackUrl.isNotBlank()) jetpackUrl
        else if (srcUrl.isNotBlank()) srcUrl
        else if (yoastOgUrl.isNotBlank()) yoastOgUrl
        else if (embeddedMediaUrl.isNotBlank()) embeddedMediaUrl
        else "<img[^>]+src=[\"']([^\"']+)[\"']".toRegex(RegexOption.IGNORE_CASE).find(contentHtml)?.groupValues?.get(1) ?: ""
        
        // The class or id only has to contain 'pro3' or 'su' somewhere, so any class containing
        // the letters 'su' also qualifies. The first such element wins.
        val proRegex = "<(p|div|span)[^>]*(?:class|id)=[\"'][^\"']*(?:pro3|su)[^\"']*[\"'][^>]*>(.*?)</\\1>".toRegex(setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        var proMatch = proRegex.find(contentHtml)
        var synopsis = proMatch?.groupValues?.get(2)?.let { 
            val textSyn = unescapeHtml(it)
            // Removes the Persian 'story summary' label and any colon or spaces that follow it,
            // wherever it appears in the text.
            textSyn.replace("(?i)خلاصه\\s*داستان\\s*[:\\s]*".toRegex(), "").trim()
        } ?: ""
        
        // If the element was missing or held only the label, the label is looked for in the plain
        // text, and the synopsis is taken from the text after it.
        if (synopsis.isBlank() || synopsis == "خلاصه داستان" || synopsis == "خلاصه داستان:") {
            val unescapedContent = unescapeHtml(contentHtml)
            val index = unescapedContent.indexOf("خلاصه داستان")
            if (index != -1) {
                var rawSynopsis = unescapedContent.substring(index)
                rawSynopsis = rawSynopsis.replaceFirst("^خلاصه\\s*داستان\\s*[:\\s]*".toRegex(), "").trim()
                // The markers are Persian words for actors, more information, information,
                // episode, download, quality, specifications and cover, plus a blank line.
                val stopChars = listOf("بازیگران", "اطلاعات بیشتر", "اطلاعات", "قسمت", "دانلود", "کیفیت", "مشخصات", "کاور", "\n\n")
                var stopIdx = rawSynopsis.length
                for (sc in stopChars) {
                    val foundIdx = rawSynopsis.indexOf(sc)
                    // A marker only counts when it appears after index 20, so a synopsis always
                    // keeps at least its first 21 characters. For example, 'episode' at index 10
                    // is ignored and 'actors' at index 150 cuts the text there. The smallest
                    // qualifying index wins.
                    if (foundIdx > 20 && foundIdx < stopIdx) {
                        stopIdx = foundIdx
                    }
                }
                synopsis = rawSynopsis.substring(0, stopIdx).trim()
            } else {
                synopsis = ""
            }
        }
        
        // As a last resort, the first <p> whose text is longer than 30 characters is used; failing
        // that, the first 300 characters of the whole unescaped content.
        if (synopsis.isBlank()) {
            val plainParaRegex = "<p[^>]*>(.*?)</p>".toRegex(setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
            val possibleSyn = plainParaRegex.findAll(contentHtml).map { unescapeHtml(it.groupValues[1]).trim() }.firstOrNull { it.length > 30 }
            synopsis = possibleSyn ?: unescapeHtml(contentHtml).take(300)
        }
        
        // The release date comes from the 'pro1' element. Otherwise it is the text after a Persian
        // air-date or release-date label, up to the next newline or '<'.
        var releaseDate = extractProClassText(contentHtml, "pro1")
        if (releaseDate.isBlank()) {
            val dateRegex = "(?:تاریخ پخش|شروع پخش|پخش از|زمان پخش|تاریخ انتشار)\\s*[:\\s]*([^\\n<]+)".toRegex(RegexOption.IGNORE_CASE)
            val dMatch = dateRegex.find(contentHtml)
            if (dMatch != null) {
                releaseDate = unescapeHtml(dMatch.groupValues[1]).replace(Regex("<[^>]*>"), "").trim()
            }
        }
        // lastUpdate is "" when no 'pro2' element exists. It is later stored as
        // lastSubtitleEpisode and used in the completed-status check.
        val lastUpdate = extractProClassText(contentHtml, "pro2")
        
        val ostRegex = "<(p|div|span)[^>]*class=[\"'][^\"']*ost[^\"']*[\"'][^>]*>(.*?)</\\1>".toRegex(setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        val ostMatch = ostRegex.find(contentHtml)
        val ostText = ostMatch?.groupValues?.get(2)?.let { unescapeHtml(it) } ?: ""
        
        // Same element pattern as the synopsis search, but matching 'baz' or 'actors' inside the
        // class or id.
        val bazRegex = "<(p|div|span)[^>]*(?:class|id)=[\"'][^\"']*(?:baz|actors)[^\"']*[\"'][^>]*>(.*?)</\\1>".toRegex(setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        val bazMatch = bazRegex.find(contentHtml)
        var cast = bazMatch?.groupValues?.get(2)?.let { unescapeHtml(it).trim() } ?: ""
        if (cast.isBlank()) {
            // Without DOT_MATCHES_ALL, the 'actors', 'Actors' or 'featuring' label and its '</p>'
            // must be on the same source line for this pattern to match.
            val plainBazRegex = "(?:بازیگران|Actors|با حضور)\\s*:(.*?)</p>".toRegex(RegexOption.IGNORE_CASE)
            val plainBazMatch = plainBazRegex.find(contentHtml)
            if (plainBazMatch != null) {
                val headerText = plainBazMatch.groupValues[0]
                val rawCastText = plainBazMatch.groupValues[1].replace(Regex("<[^>]+>"), "").trim()
                // If the label's own paragraph holds no names, the next paragraph is taken as the
                // cast list instead.
                if (rawCastText.isBlank()) {
                    val subParaRegex = "(?:بازیگران|Actors|با حضور)[^<]*</p>\\s*<p[^>]*>(.*?)</p>".toRegex(RegexOption.IGNORE_CASE)
                    val subParaMatch = subParaRegex.find(contentHtml)
                    if (subParaMatch != null) {
                        val nextHeader = subParaMatch.groupValues[0]
                        cast = unescapeHtml(subParaMatch.groupValues[1].replace(Regex("<[^>]+>"), "").trim())
                        // groupValues[0] is the whole match, label paragraph plus the next
                        // paragraph, so the 'featuring' check covers both. When it is found, the
                        // cast gets a 'featuring:' first line.
                        if (nextHeader.contains("با حضور")) {
                            cast = "با حضور:\n$cast"
                        }
                    }
                } else {
                    val hasFeaturingLabel = headerText.contains("با حضور")
                    cast = unescapeHtml(rawCastText)
                    if (hasFeaturingLabel) {
                        cast = "با حضور:\n$cast"
                    }
                }
            }
        }
        
        // The embedded 'wp:term' value is an array of term arrays. A term is kept when its
        // taxonomy is 'category' or its link contains a category path. Names that contain the
        // Persian 'download' word are dropped. Each kept entry is a (name, link) pair.
        val categoryNames = mutableListOf<Pair<String, String>>()
        val terms = embedded?.optJSONArray("wp:term")
        if (terms != null) {
            for (i in 0 until terms.length()) {
                val termGroup = terms.optJSONArray(i) ?: continue
                for (j in 0 until termGroup.length()) {
                    val termObj = termGroup.optJSONObject(j) ?: continue
                    val taxonomy = termObj.optString("taxonomy", "")
                    val termName = termObj.optString("name", "").trim()
                    val termLink = termObj.optString("link", "").trim()
                    if (taxonomy == "category" || termLink.contains("/category/") || termLink.contains("prmz.ir/category")) {
                        if (termName.isNotBlank()) {
                            val decodedName = unescapeHtml(termName).replace(Regex("<[^>]*>"), "").trim()
                            if (decodedName.isNotBlank() && !decodedName.contains("دانلود")) {
                                categoryNames.add(Pair(decodedName, termLink))
                            }
                        }
                    }
                }
            }
        }

        // The year comes from the span with id 'sal', then the first 19xx or 20xx number in the
        // content, then in the raw title, then a fixed literal, so yearStr is never blank. The
        // content search runs over raw HTML, so digits inside attributes such as image paths can
        // match.
        val yearRegex = "<span[^>]*id=[\"']sal[\"'][^>]*>\\s*([0-9]{4})\\s*</span>".toRegex(RegexOption.IGNORE_CASE)
        val yearMatch = yearRegex.find(contentHtml)
        val yearStr = yearMatch?.groupValues?.get(1) 
            ?: "\\b(20\\d{2}|19\\d{2})\\b".toRegex().find(contentHtml)?.value 
            ?: "\\b(20\\d{2}|19\\d{2})\\b".toRegex().find(rawTitle)?.value 
            ?: "2026"
            
        // Removes leading 'category' and 'year' words from names and keeps only the first of any
        // names that are equal when case is ignored.
        val cleanedCategories = mutableListOf<Pair<String, String>>()
        for (cat in categoryNames) {
            var cleanName = cat.first.replace("^دسته\\s*بندی\\s*".toRegex(RegexOption.IGNORE_CASE), "")
                .replace("^دسته\\s*".toRegex(RegexOption.IGNORE_CASE), "")
                .replace("^سال\\s*".toRegex(RegexOption.IGNORE_CASE), "")
                .trim()
            if (cleanName.isNotBlank() && cleanedCategories.none { it.first.equals(cleanName, ignoreCase = true) }) {
                // Keep the original category URL or construct an encoded fallback URL
                var linkToUse = cat.second
                // Terms without a link get a category URL built from the cleaned name, URL-encoded
                // as UTF-8.
                if (linkToUse.isBlank()) {
                    linkToUse = "https://prmz.ir/category/" + URLEncoder.encode(cleanName, "UTF-8") + "/"
                }
                cleanedCategories.add(Pair(cleanName, linkToUse))
            }
        }
        
        // When no category survives, genres are guessed from keywords in the content ('on air',
        // romance, comedy, drama, action) in this fixed order, and a year category is then added.
        // Since yearStr is never blank, this block always leaves at least one entry.
        if (cleanedCategories.isEmpty()) {
            if (contentHtml.contains("در حال پخش")) cleanedCategories.add(Pair("در حال پخش", "https://prmz.ir/?s=در+حال+پخش"))
            if (contentHtml.contains("عاشقانه")) cleanedCategories.add(Pair("عاشقانه", "https://prmz.ir/?s=عاشقانه"))
            if (contentHtml.contains("کمدی")) cleanedCategories.add(Pair("کمدی", "https://prmz.ir/?s=کمدی"))
            if (contentHtml.contains("درام")) cleanedCategories.add(Pair("درام", "https://prmz.ir/?s=درام"))
            if (contentHtml.contains("اکشن")) cleanedCategories.add(Pair("اکشن", "https://prmz.ir/?s=اکشن"))
            if (yearStr.isNotBlank() && cleanedCategories.none { it.first == yearStr }) {
                cleanedCategories.add(Pair(yearStr, "https://prmz.ir/category/%d8%a8%d8%b1-%d8%a7%d8%b3%d8%a7%d8%b3-%d8%b3%d8%a7%d9%84/$yearStr/"))
            }
        }
        
        // Encode the categories with their links into a string format for persistence: Name|URL
        // Entries are separated by ", "
        val genreStr = if (cleanedCategories.isNotEmpty()) {
            cleanedCategories.joinToString(", ") { "${it.first}|${it.second}" }
        } else {
            "درام|https://prmz.ir/?s=درام, عاشقانه|https://prmz.ir/?s=عاشقانه"
        }
        
        val categoryIds = item.optJSONArray("categories")
        // Any Persian 'film' word in the raw or cleaned title, or 'download film' in the content,
        // marks the post as a movie right away. Otherwise it becomes a movie only if one of the
        // four signals below holds.
        var isPureMovie = rawTitle.contains("فیلم") || title.contains("فیلم") || contentHtml.contains("دانلود فیلم")
        if (!isPureMovie) {
            // A movie tag is a category name containing 'film' or equal to 'cinematic', or a
            // category URL containing the encoded fragment or the plain 'film' category path.
            val hasMovieTag = cleanedCategories.any { (name, url) ->
                name == "فیلم" || name == "سینمایی" || name.contains("فیلم") ||
                url.contains("%d9%81%db%8c%d9%84%d9%85") || url.contains("/category/فیلم")
            }
            // A category id of 367 in the post's 'categories' array is also treated as a movie
            // marker.
            val hasMovieIdFallback = categoryIds?.let { arr -> (0 until arr.length()).any { arr.optInt(it) == 367 } } ?: false
            val hasMovieTitle = rawTitle.contains("Movie", ignoreCase = true)
            val hasMovieSynopsis = synopsis.contains("فیلم سینمایی")
            if (!hasMovieTag && !hasMovieIdFallback && !hasMovieTitle && !hasMovieSynopsis) {
                isPureMovie = false
            } else {
                isPureMovie = true
            }
        }

        // Each output list has its own seen-set, so a URL is kept once per list. Subtitle links
        // are deduplicated after normalizeSubtitleUrl, while download and soundtrack links are
        // deduplicated on the raw href.
        val uniqueLinks = mutableListOf<String>()
        val validOstLinks = mutableListOf<String>()
        val validSubUrls = mutableListOf<String>()
        val exactSeenUrls = mutableSetOf<String>()
        val exactSeenOstUrls = mutableSetOf<String>()
        val exactSeenSubUrls = mutableSetOf<String>()
        
        if (extractLinks) {
            // Detect subtitle/download intro and outro headers line-by-line
            var hasSubHeaderFound = false
            var hasEnglishHeaderFound = false
            var hasSsHeaderFound = false
            var foundSubSourceDetected = "" // can be "WEB" or "TV"
            
            // Splitting at opening block tags and '<br>' gives roughly one visual line per piece,
            // with closing tags left inside. An anchor broken across such a tag no longer matches
            // linkRegex.
            val lines = contentHtml.splitToSequence(Regex("(?i)<(?:p|div|h[1-6]|li|tr|br)[^>]*>")).toList()
            for (lineRaw in lines) {
                val lineText = unescapeHtml(lineRaw).replace(Regex("<[^>]*>"), "").trim()
                val lineLower = lineText.lowercase()
                
                // Track English vs Persian headers
                val isEngHeader = lineText.contains("انگلیسی") || lineLower.contains("english") || lineLower.contains("engsub") || lineLower.contains("en_sub")
                val isPerHeader = lineText.contains("فارسی") || lineText.contains("ترجمه") || lineLower.contains("persian") || lineLower.contains("farsi")
                
                // A subtitle header turns on subtitle mode. The English flag is set only for
                // English-without-Persian headers, cleared for Persian ones, and left unchanged
                // when neither appears. Any subtitle header clears the softsub flag.
                if (lineText.contains("زیرنویس") || lineLower.contains("subtitle") || lineText.contains("ترجمه")) {
                    hasSubHeaderFound = true
                    if (isEngHeader && !isPerHeader) {
                        hasEnglishHeaderFound = true
                    } else if (isPerHeader) {
                        hasEnglishHeaderFound = false
                    }
                    hasSsHeaderFound = false
                } else if (lineText.contains("دانلود ost") || lineText.contains("موسیقی متن") || lineLower.contains("soundtrack")) {
                    hasSubHeaderFound = false
                    hasEnglishHeaderFound = false
                    hasSsHeaderFound = false
                } else if (lineText.contains("دانلود با لینک مستقیم") || lineText.contains("لینک مستقیم") || lineText.contains("دانلود سریال") || lineText.contains("دانلود فیلم") || lineText.contains("نسخه بدون زیرنویس") || lineText.contains("بدون زیرنویس")) {
                    hasSubHeaderFound = false
                    hasEnglishHeaderFound = false
                }
                
                // This check runs independently of the header chain above, so one line can both
                // start subtitle mode and set or clear the softsub flag. A line with 'attached',
                // softsub or hardsub sets the flag unless it also says 'separate'.
                if (lineText.contains("چسبیده") || lineLower.contains("softsub") || lineLower.contains("hardsub")) {
                    if (!lineText.contains("جداگانه")) {
                        hasSsHeaderFound = true
                    }
                } else if (lineText.contains("بدون زیرنویس") || lineText.contains("نسخه بدون") || lineText.contains("جداگانه") || lineText.contains("دوبله") || lineText.contains("لینک مستقیم") || lineText.contains("مستقیم") || lineText.contains("سرور") || lineText.contains("آپلودبوی") || lineText.contains("دانلود ost") || lineText.contains("موسیقی") || lineText.contains("زیرنویس فارسی") || lineText.contains("زیرنویس از") || lineText.contains("زبان اصلی") || lineText.contains("دانلود سریال") || lineText.contains("دانلود فیلم")) {
                    hasSsHeaderFound = false
                }
                
                // Track video / sub source
                if (lineLower.contains("web-dl") || lineLower.contains("webdl") || lineLower.contains("web.dl") || lineLower.contains("webrip") || lineLower.contains("web-rip") || lineLower.contains("نسخه وب") || lineLower.contains("netflix") || lineLower.contains("نتفلیکس") || lineLower.contains("disney") || lineLower.contains("دیزنی") || lineLower.contains("dsnp") || lineLower.contains("tving") || lineLower.contains("wavve") || lineLower.contains("iqiyi") || lineLower.contains("wetv") || lineLower.contains("viki")) {
                    foundSubSourceDetected = "WEB"
                } else if (lineLower.contains("hdtv") || lineLower.contains("نسخه hdtv") || lineLower.contains("نسخه tv") || lineLower.contains("نسخه تلویزیونی") || lineLower.contains("tvrip")) {
                    foundSubSourceDetected = "TV"
                }
                
                // Group 1 is the tag-free text right before the anchor (for example 'Episode 1:'),
                // group 2 is the href, and group 3 is the anchor's inner HTML. Without
                // DOT_MATCHES_ALL, the whole anchor must sit on one line.
                val linkRegex = "([^<>]*)<a[^>]*href=[\"']([^\"']+)[\"'][^>]*>(.*?)</a>".toRegex(RegexOption.IGNORE_CASE)
                val linkMatches = linkRegex.findAll(lineRaw)
                for (m in linkMatches) {
                    val inLine = m.groupValues[1].trim()
                    val u = m.groupValues[2]
                    val inAnchorText = unescapeHtml(m.groupValues[3])
                    val anchorText = inAnchorText.replace(Regex("<[^>]*>"), "").trim()
                    val uLower = u.lowercase()
                    
                    // The 'SS' checks look at the original URL, not the lowercased one, so they
                    // are case-sensitive, unlike the extension checks.
                    val isVideo = uLower.contains(".mkv") || uLower.contains(".mp4") || uLower.contains(".avi") || 
                                  uLower.contains(".mov") || uLower.contains(".webm") || uLower.contains(".flv") || 
                                  uLower.contains(".wmv") || u.endsWith("SS") || u.contains("SS.")
                                  
                    val isAudio = uLower.contains(".mp3") || uLower.contains(".flac") || uLower.contains(".m4a") || 
                                  uLower.contains(".aac") || uLower.contains(".wav") || uLower.contains(".ogg")
                                  
                    // A subtitle extension counts at the end of the URL or right before a query
                    // string.
                    val isSubFile = uLower.endsWith(".srt") || uLower.endsWith(".vtt") || uLower.endsWith(".ass") || uLower.endsWith(".sub") || 
                                    uLower.contains(".srt?") || uLower.contains(".vtt?") || uLower.contains(".ass?") || uLower.contains(".sub?")
                    
                    val isSubtitleContext = hasSubHeaderFound || lineText.contains("زیرنویس") || anchorText.contains("زیرنویس") || lineText.contains("ترجمه") || anchorText.contains("ترجمه")
                    
                    // Soundtrack detection
                    val isExplicitOstUrl = uLower.contains("/ost") || Regex("(?i)(?:^|[\\/\\._\\-\\s])ost(?:[\\/\\._\\-\\s0-9]|$)").containsMatchIn(uLower) || uLower.contains("soundtrack")
                    val isSoundtrackLink = isExplicitOstUrl || lineText.contains("دانلود ost") || lineText.contains("موسیقی متن") || anchorText.contains("ost", true) || anchorText.contains("موسیقی")
                    
                    val isArchive = uLower.endsWith(".zip") || uLower.endsWith(".rar") || uLower.contains(".zip?") || uLower.contains(".rar?")
                    
                    // Video and subtitle files are never soundtracks. Otherwise, an audio file or
                    // an archive with any soundtrack signal counts; for example, 'x.zip' with
                    // anchor 'OST' qualifies and 'x.mp4' with anchor 'OST' does not.
                    val isAudioOrSoundtrack = !isVideo && !isSubFile && (isAudio || (isArchive && (isSoundtrackLink || uLower.contains("soundtrack"))) || (isSoundtrackLink && (isAudio || uLower.endsWith(".zip") || uLower.endsWith(".rar"))))
                    
                    val isSubtitleUrlKeyword = uLower.contains("subf2m") || uLower.contains("subscene") || uLower.contains("subsource") || 
                                               uLower.contains("subdl") || uLower.contains("farsisubtitle") || uLower.contains("worldsubtitle") || 
                                               uLower.contains("subkade") || uLower.contains("subpack") || uLower.contains("subtitles/") || uLower.contains("/subtitles")
                                               
                    // Links to these upload hosts are treated as subtitle files, unless an earlier
                    // check has already marked them as video, soundtrack or a subtitle-site page.
                    val isSubtitleHostKeyword = uLower.contains("rozup.ir") || uLower.contains("uupload.ir") || uLower.contains("bistupload") || 
                                                uLower.contains("picofile") || uLower.contains("uploadboy") || uLower.contains("mediafire.com")

                    // Links to subtitle sites are pages, not files
                    val isSubtitleFileLink = !isVideo && !isAudioOrSoundtrack && !isSubtitleUrlKeyword && (
                        isSubFile || 
                        isSubtitleHostKeyword || 
                        (isSubtitleContext && (isArchive || uLower.contains("sub") || uLower.contains("persub") || uLower.contains("/dl/"))) ||
                        (isArchive && (Regex("(?i)(?:قسمت|ep|(?<![a-z])e[0-9]|episode)").containsMatchIn(anchorText) || Regex("(?i)(?:قسمت|ep|(?<![a-z])e[0-9]|episode)").containsMatchIn(uLower) || uLower.contains("sub") || uLower.contains("persub") || anchorText.contains("زیرنویس")))
                    )

                    // The branch order decides where a link goes when it fits several categories:
                    // soundtrack first, then subtitle, then download.
                    if (isAudioOrSoundtrack) {
                        // Prefix the anchor with the text that precedes the link
                        if (exactSeenOstUrls.add(u)) {
                            var finalAnchor = anchorText
                            // For example, line text 'Track 1' before an anchor 'Download' gives
                            // 'url;;Track 1 Download'. The ';;' is appended even when both parts
                            // are blank.
                            if (inLine.isNotBlank()) {
                                finalAnchor = "$inLine $finalAnchor"
                            }
                            // Encode URL meta data by appending: url;;metadata
                            val composite = u + ";;" + finalAnchor
                            validOstLinks.add(composite)
                        }
                    } else if (isSubtitleFileLink) {
                        // Subtitles
                        val isTaggedEnglish = hasEnglishHeaderFound || anchorText.contains("انگلیسی") || lineText.contains("انگلیسی") || uLower.contains("english") || uLower.contains("engsub") || uLower.contains("[english") || uLower.contains(".en.") || uLower.contains("-en-") || uLower.contains("_en_") || (uLower.contains("eng") && !(uLower.contains("peng") || uLower.contains("feng")))
                        val isTaggedPersian = anchorText.contains("فارسی") || lineText.contains("فارسی") || anchorText.contains("ترجمه") || lineText.contains("ترجمه") || uLower.contains("farsi") || uLower.contains("persian") || uLower.contains("persub") || uLower.contains(".fa.") || uLower.contains("-fa-") || uLower.contains("_fa_")
                        
                        // When a link carries both English and Persian markers, the Persian tag
                        // wins, so ';;lang:en' is reserved for links marked only as English.
                        val subIsEnglishOnly = isTaggedEnglish && !isTaggedPersian
                        
                        val normalizedUrl = normalizeSubtitleUrl(u)
                        if (exactSeenSubUrls.add(normalizedUrl)) {
                            // The composite is normalized URL, then optional ';;anchor:', optional
                            // ';;txt:' (first 120 characters of the line), then optional
                            // ';;lang:en' or ';;lang:fa', always in this order.
                            var finalAnchor = ""
                            if (anchorText.isNotBlank()) {
                                finalAnchor = ";;anchor:$anchorText"
                            }
                            if (lineText.isNotBlank()) {
                                finalAnchor += ";;txt:${lineText.take(120)}"
                            }
                            val langTag = if (subIsEnglishOnly) ";;lang:en" else if (isTaggedPersian) ";;lang:fa" else ""
                            val composite = normalizedUrl + finalAnchor + langTag
                            validSubUrls.add(composite)
                        }
                    } else if (isVideo || u.contains("/dl/") || u.contains("download")) {
                        // Download links, skipping teasers and trailers
                        if (!uLower.contains("teaser") && !uLower.contains("trailer") && !uLower.contains("تیزر") && !uLower.contains("تریلر")) {
                            if (exactSeenUrls.add(u)) {
                                val ssTag = if (hasSsHeaderFound) ";;SS" else ""
                                val sourceTag = if (foundSubSourceDetected == "WEB") ";;SRC:WEB" else if (foundSubSourceDetected == "TV") ";;SRC:TV" else ""
                                val anchorTag = if (anchorText.isNotBlank()) ";;anchor:$anchorText" else ""
                                val txtTag = if (lineText.isNotBlank()) ";;txt:${lineText.take(120)}" else ""
                                // The order differs from subtitle entries: URL, anchor, ';;SS',
                                // ';;SRC:WEB' or ';;SRC:TV', then ';;txt:'. For example:
                                // 'u;;anchor:720p;;SS;;SRC:WEB;;txt:…'.
                                val composite = u + anchorTag + ssTag + sourceTag + txtTag
                                uniqueLinks.add(composite)
                            }
                        }
                    }
                }
            }
        }
        
        // Series Count/Episodes
        var episodesStr = ""
        // Accepts ASCII and Persian digits (U+06F0–U+06F9). The map below turns each Persian digit
        // into its ASCII form, so '۱۶' becomes '16'.
        val episoRegex = "<span[^>]*id=[\"']episo[\"'][^>]*>\\s*([0-9\u06f0-\u06f9]+)\\s*</span>".toRegex(RegexOption.IGNORE_CASE)
        val episoMatch = episoRegex.find(contentHtml)
        if (episoMatch != null) {
            episodesStr = episoMatch.groupValues[1].map { c ->
                when (c) {
                    '\u06F0' -> '0'
                    '\u06F1' -> '1'
                    '\u06F2' -> '2'
                    '\u06F3' -> '3'
                    '\u06F4' -> '4'
                    '\u06F5' -> '5'
                    '\u06F6' -> '6'
                    '\u06F7' -> '7'
                    '\u06F8' -> '8'
                    '\u06F9' -> '9'
                    else -> c
                }
            }.joinToString("")
        }
        
        // Convert block/line break tags in content to newlines before removing other HTML,
        // to ensure each logical line becomes a separate element for parsing
        val htmlWithNewlines = contentHtml.replace("(?i)<(?:br|p|div|li|tr|h[1-6])[^>]*>".toRegex(), "\n")
            .replace("(?i)</(?:p|div|li|tr|h[1-6])>".toRegex(), "\n")
        // preserveLineBreaks keeps the newlines just inserted in place of the tags, so each
        // logical line of the content becomes its own element below.
        val flatContent = unescapeHtml(htmlWithNewlines, preserveLineBreaks = true)
        val splitElements = flatContent.split("\n").map { it.replace(Regex("<[^>]*>"), "").trim() }.filter { it.isNotBlank() }
        
        if (episodesStr.isBlank()) {
            for (el in splitElements) {
                // This runs only when the episode span was missing. It finds the first line
                // starting with a Persian 'episodes' or 'episode count' label, with or without a
                // zero-width non-joiner.
                if (el.lowercase().startsWith("قسمت ها") || 
                    el.lowercase().startsWith("قسمت\u200cها") || 
                    el.lowercase().startsWith("تعداد قسمت")) {
                    // The text after an ASCII or full-width colon is used, and the first digit run
                    // in it becomes the count. For example, 'تعداد قسمت: ۲۰' gives '20'.
                    val cleaned = if (el.contains(":")) el.substringAfter(":").trim() else if (el.contains("：")) el.substringAfter("：").trim() else el
                    val numberRegex = "([0-9\u06f0-\u06f9]+)".toRegex()
                    val numMatch = numberRegex.find(cleaned)
                    if (numMatch != null) {
                        episodesStr = numMatch.value.map { c ->
                            when (c) {
                                '\u06F0' -> '0'
                                '\u06F1' -> '1'
                                '\u06F2' -> '2'
                                '\u06F3' -> '3'
                                '\u06F4' -> '4'
                                '\u06F5' -> '5'
                                '\u06F6' -> '6'
                                '\u06F7' -> '7'
                                '\u06F8' -> '8'
                                '\u06F9' -> '9'
                                else -> c
                            }
                        }.joinToString("")
                        break
                    }
                }
            }
        }
        
        val countryRegex = "<span[^>]*id=[\"']country[\"'][^>]*>\\s*([^<]+)\\s*</span>".toRegex(RegexOption.IGNORE_CASE)
        val countryMatch = countryRegex.find(contentHtml)
        // The country span is reduced to a short name when it contains a known one. For example,
        // 'کره جنوبی' becomes 'کره' and any text with 'هنگ' becomes Hong Kong; other text is kept
        // as written.
        val proCountryStr: String = if (countryMatch != null) {
            val c = countryMatch.groupValues[1].trim()
            when {
                c.contains("کره") -> "کره"
                c.contains("چین") -> "چین"
                c.contains("ژاپن") -> "ژاپن"
                c.contains("تایلند") -> "تایلند"
                c.contains("تایوان") -> "تایوان"
                c.contains("هنگ") -> "هنگ کنگ"
                c.contains("سنگاپور") -> "سنگاپور"
                c.contains("اندونزی") -> "اندونزی"
                else -> c
            }
        } else {
            ""
        }

        // Without a country span, the country is searched in category names, then category URLs,
        // then title, slug and synopsis. The first source that gives a non-blank result wins.
        val matchedCountryStr = if (proCountryStr.isNotBlank()) {
            proCountryStr
        } else {
            var foundCountry = ""
            // Match by category name first
            for ((catName, _) in cleanedCategories) {
                val catLower = catName.lowercase()
                foundCountry = when {
                    catLower.contains("چینی") || catLower == "چین" || catLower.contains("china") -> "چین"
                    // Anime categories in either script map to Japan.
                    catLower.contains("ژاپنی") || catLower == "ژاپن" || catLower.contains("japan") || catLower.contains("انیمه") || catLower.contains("anime") -> "ژاپن"
                    catLower.contains("تایلندی") || catLower == "تایلند" || catLower.contains("thai") -> "تایلند"
                    catLower.contains("تایوانی") || catLower == "تایوان" || catLower.contains("taiwan") -> "تایوان"
                    catLower.contains("هندی") || catLower == "هند" || catLower.contains("india") -> "هند"
                    catLower.contains("ترکیه") || catLower.contains("ترکی") || catLower.contains("turk") -> "ترکیه"
                    catLower.contains("آمریکا") || catLower.contains("آمریکایی") || catLower.contains("usa") -> "آمریکا"
                    catLower.contains("سنگاپوری") || catLower == "سنگاپور" -> "سنگاپور"
                    catLower.contains("هنگ کنگی") || catLower == "هنگ کنگ" || catLower.contains("hong kong") -> "هنگ کنگ"
                    catLower.contains("اندونزیایی") || catLower == "اندونزی" -> "اندونزی"
                    // The checks run in order and the first true one wins, so Korea is tested only
                    // after the other countries have failed for this name.
                    catLower.contains("کره جنوبی") || catLower.contains("کره\u200cای") || catLower.contains("کره ای") || catLower == "کره" || catLower.contains("korea") -> "کره"
                    else -> ""
                }
                if (foundCountry.isNotBlank()) break
            }
            
            // Then by category URL
            if (foundCountry.isBlank()) {
                for ((catName, catUrl) in cleanedCategories) {
                    val catLower = catName.lowercase()
                    // matches() needs the whole name to be a 20xx year, so year categories are
                    // skipped here, but 19xx names are still checked.
                    if (catLower.matches("\\b20\\d{2}\\b".toRegex())) continue // Skip years
                    if (catLower.contains("در حال پخش") || catLower.contains("بزودی") || catLower.contains("پخش شده") || 
                        catUrl.contains("category/شبکه-پخش", ignoreCase = true) || catUrl.contains("category/شبکه-های-پخش", ignoreCase = true)) {
                        continue // Skip status/network categories
                    }
                    // URLDecoder throws on malformed percent escapes; in that case the raw URL is
                    // searched in lower case instead.
                    val decodedUrl = try { URLDecoder.decode(catUrl, "UTF-8").lowercase() } catch (e: Exception) { catUrl.lowercase() }
                    foundCountry = when {
                        decodedUrl.contains("چین") -> "چین"
                        decodedUrl.contains("ژاپن") || decodedUrl.contains("anime") || decodedUrl.contains("انیمه") -> "ژاپن"
                        decodedUrl.contains("تایلند") -> "تایلند"
                        decodedUrl.contains("تایوان") -> "تایوان"
                        decodedUrl.contains("هند") -> "هند"
                        decodedUrl.contains("ترک") -> "ترکیه"
                        decodedUrl.contains("آمریک") || decodedUrl.contains("american") -> "آمریکا"
                        decodedUrl.contains("هنگ-کنگ") || decodedUrl.contains("هنگ کنگ") || decodedUrl.contains("هنگ%20کنگ") -> "هنگ کنگ"
                        decodedUrl.contains("سنگاپور") -> "سنگاپور"
                        decodedUrl.contains("اندونزی") -> "اندونزی"
                        decodedUrl.contains("کره") -> "کره"
                        else -> ""
                    }
                    if (foundCountry.isNotBlank()) break
                }
            }
            
            // Fallback to title, slug and synopsis matching if still blank
            if (foundCountry.isBlank()) {
                // In this fallback, Korea needs an adjective or 'South Korea' form, so the bare
                // word does not count here. When nothing matches, the result is proCountryStr,
                // which is blank on this path.
                val searchText = (title + " " + item.optString("slug", "") + " " + synopsis).lowercase()
                foundCountry = when {
                    searchText.contains("چینی") || searchText.contains("چین") -> "چین"
                    searchText.contains("ژاپنی") || searchText.contains("ژاپن") || searchText.contains("انیمه") -> "ژاپن"
                    searchText.contains("تایلندی") || searchText.contains("تایلند") -> "تایلند"
                    searchText.contains("تایوانی") || searchText.contains("تایوان") -> "تایوان"
                    searchText.contains("هندی") || searchText.contains("هند") -> "هند"
                    searchText.contains("ترکیه") || searchText.contains("ترکی") -> "ترکیه"
                    searchText.contains("آمریکایی") || searchText.contains("آمریکا") -> "آمریکا"
                    searchText.contains("کره\u200cای") || searchText.contains("کره ای") || searchText.contains("کره جنوبی") -> "کره"
                    else -> proCountryStr
                }
            }
            foundCountry
        }
        
        // Fallback for Episodes on Movies
        if (isPureMovie && episodesStr.isBlank()) {
            // A movie without any episode count is stored with '1'.
            episodesStr = "1"
        }
        
        // Extract the labelled name field from the content
        val nameRegex = "(?:نام ها|عنوان برنامه|نام های فارسی|نام فارسی|نام)\\s*:(.*?)(?:<br>|</p>|</li>|\\n)".toRegex(RegexOption.IGNORE_CASE)
        val nameMatch = nameRegex.find(contentHtml)
        var persianTitleFromHtml = nameMatch?.groupValues?.get(1)?.replace(Regex("<[^>]*>"), "")?.trim()
        if (persianTitleFromHtml != null) {
            // Only dashes and underscores split the field here, and the first part is kept whether
            // or not it is Persian. The Persian check happens right below.
            val namePartsHtml = unescapeHtml(persianTitleFromHtml).split("[-–—_]".toRegex())
            persianTitleFromHtml = namePartsHtml.first().trim()
        }
        
        var titleFarsi = ""
        var titleEnglish = ""
        
        // Slug in title case, used as fallback title
        val slug = item.optString("slug", "")
        // Title-cases the slug. For example, 'my-love-story' becomes 'My Love Story'.
        val beautifiedSlug = slug.replace("-", " ").split(" ").joinToString(" ") { word ->
            if (word.isNotEmpty()) word[0].uppercase() + word.substring(1) else word
        }
        
        // A Persian name field becomes the Persian title, and the cleaned post title becomes the
        // English title. Otherwise the roles swap, and the slug is used only when no name field
        // was found at all, so an empty field gives an empty English title.
        if (persianTitleFromHtml != null && persianTitleFromHtml.any { it in '\u0600'..'\u06FF' }) {
            titleFarsi = persianTitleFromHtml
            titleEnglish = title
        } else {
            titleFarsi = title
            titleEnglish = persianTitleFromHtml ?: beautifiedSlug
        }

        // Trailer pairs are (label, URL) for links on the fixed trailer download host. seenUrls
        // makes the bare-URL pass below skip URLs already taken from anchors.
        val uptrailerPairs = mutableListOf<Pair<String, String>>()
        val seenUrls = mutableSetOf<String>()
            
        // Parse anchors containing trailer URLs
        val anchorRegex = "<a[^>]+href=[\"'](https?://dl\\.uptrailer\\.ir/[^\"'\\s>]+)[\"'][^>]*>(.*?)</a>".toRegex(RegexOption.IGNORE_CASE)
        for (match in anchorRegex.findAll(contentHtml)) {
            val uptrailerUrl = match.groupValues[1].trim()
            var linkName = unescapeHtml(match.groupValues[2]).replace(Regex("<[^>]*>"), "").trim()
            // A blank link text, or one that is itself a URL, is replaced with the Persian 'teaser
            // and trailer' label.
            if (linkName.isBlank() || linkName.startsWith("http", ignoreCase = true)) {
                linkName = "تیزر و تریلر"
            }
            uptrailerPairs.add(Pair(linkName, uptrailerUrl))
            seenUrls.add(uptrailerUrl)
        }
        
        // Fallback bare URLs matching the trailer host
        val bareRegex = "https?://dl\\.uptrailer\\.ir/[^\\s\"'<>\\\\]+".toRegex(RegexOption.IGNORE_CASE)
        // This pattern also matches the href values already read from anchors; those are skipped
        // through seenUrls, so only URLs that appear outside anchors are added here.
        for (match in bareRegex.findAll(contentHtml)) {
            var rawUrl = match.value.trim()
            if (!seenUrls.contains(rawUrl)) {
                seenUrls.add(rawUrl)
                uptrailerPairs.add(Pair("تیزر / تریلر", rawUrl))
            }
        }
            
        // Trailer URLs are joined with ',' without a space, unlike the ', ' used for genres.
        val trailersStr = uptrailerPairs.joinToString(",") { it.second }

        // Determine if Coming Soon, Ongoing, or Completed
        val isComingSoonCategory = categoryIds?.let { arr -> (0 until arr.length()).any { arr.optInt(it) == 5655 } } ?: false
        val isComingSoon = categoryNames.any { it.first.contains("بزودی") || it.second.contains("بزودی") } ||
                rawTitle.contains("بزودی") || contentHtml.contains("بزودی") ||
                isComingSoonCategory
        // The post counts as completed when the release date, the last update or the content
        // mentions the last or final episode, or a 'status: finished' line written in one of three
        // spacing variants.
        val isCompleted = releaseDate.contains("قسمت آخر") || releaseDate.contains("قسمت اخر") ||
                releaseDate.contains("پایان یافته") || releaseDate.contains("قسمت پایانی") ||
                lastUpdate.contains("قسمت آخر") || lastUpdate.contains("قسمت اخر") ||
                contentHtml.contains("قسمت آخر اضافه شد") || contentHtml.contains("قسمت اخر اضافه شد") ||
                contentHtml.contains("وضعیت: پایان یافته") || contentHtml.contains("وضعیت:پایان یافته") || contentHtml.contains("وضعیت : پایان یافته")
        
        val ongoingTerms = listOf("در حال پخش", "درحال پخش", "درحال\u200cپخش")
        // Category URLs are checked for the 'on air' phrase in one percent-encoded form, in
        // hyphenated forms and in a plus-joined form.
        val ongoingUrlTerms = listOf("%d8%af%d8%b1-%d8%ad%d8%a7%d9%84-%d9%be%d8%ae%d8%b4", "در-حال-پخش", "درحال-پخش", "در+حال+پخش")
        val isOngoingCategory = categoryIds?.let { arr -> (0 until arr.length()).any { arr.optInt(it) == 2035 } } ?: false
        
        // genreStr is built from cleanedCategories, so its check mostly repeats the category
        // check. The content check alone already marks any post whose text contains the phrase.
        val isOngoing = cleanedCategories.any { cat ->
            ongoingTerms.any { cat.first.contains(it) } || ongoingUrlTerms.any { cat.second.contains(it) }
        } || isOngoingCategory || ongoingTerms.any { contentHtml.contains(it) } || ongoingTerms.any { genreStr.contains(it) }

        // The first true case wins. For example, a post that is both coming soon and ongoing gets
        // COMING_SOON, and a non-movie with no status signal ends up as COMPLETED.
        val calculatedStatus = when {
            isComingSoon -> "COMING_SOON"
            isCompleted -> "COMPLETED"
            isOngoing -> "ON_THE_AIR_K_C_J"
            isPureMovie -> "MOVIE"
            else -> "COMPLETED"
        }

        val nativeViews = item.optInt("views", 0)
        // The nested defaults apply only when a key is missing or not numeric, so a 'likes' value
        // of 0 stops the chain and yields 0.
        val nativeLikes = item.optInt("likes", item.optInt("like_count", item.optInt("votes", 0)))
        // For example, 1000 views with no likes give 1000 / 18 = 55 plus 1000 % 11 = 10, so 65
        // likes.
        val simulatedLikes = if (nativeLikes > 0) nativeLikes 
                             else if (nativeViews > 0) (nativeViews / 18 + (nativeViews % 11)) 
                             else 0

        // When no image was found, poster and banner get fixed resource names; otherwise both use
        // the same image URL.
        val finalPoster = if (featuredMediaUrl.isNotBlank()) featuredMediaUrl else "img_poster_k_romance"
        val finalBanner = if (featuredMediaUrl.isNotBlank()) featuredMediaUrl else "img_hero_banner"
        // A movie that is also ongoing is still stored as SERIES.
        val finalType = if (isPureMovie && !isOngoing) "MOVIE" else "SERIES"
        // The value is 99 for coming-soon posts, 0 for movies and 2 for everything else, and is
        // passed to the entity as freeEpisodesCount.
        val ageRating = if (isComingSoon) 99 else (if (isPureMovie) 0 else 2)

        // validOstLinks holds only soundtrack/audio composites, so this is the first of those.
        val primaryOstLink = validOstLinks.firstOrNull()

        // For example, post 123 becomes entity id 10123. The rating is a fixed 8.5. releaseDate
        // and lastUpdate are stored as the last updated and last subtitle episode fields.
        val content = ContentEntity(
            id = id + 10000, // Offset from the post id
            orderIndex = orderIndex,
            title = titleFarsi,
            englishTitle = titleEnglish,
            synopsis = synopsis,
            posterPath = finalPoster,
            backdropPath = finalBanner,
            actors = cast,
            genres = genreStr,
            contentType = finalType,
            year = yearStr,
            rating = 8.5f,
            freeEpisodesCount = ageRating,
            status = calculatedStatus,
            lastUpdatedEpisode = releaseDate,
            lastSubtitleEpisode = lastUpdate,
            ostZipUrl = primaryOstLink,
            country = matchedCountryStr,
            totalEpisodes = episodesStr,
            trailerUrl = trailersStr,
            likes = simulatedLikes,
            views = nativeViews
        )

        // Apart from trailers, the lists hold the ';;' composites built above. Trailers are
        // returned as (label, URL) pairs, while the entity's trailerUrl holds only the
        // comma-joined URLs.
        return PrmzParsedData(
            content = content,
            episodeLinks = uniqueLinks,
            subtitleLinks = validSubUrls,
            ostLinks = validOstLinks,
            trailersLinks = uptrailerPairs
        )
    }
}
