/*
 * Turns newline-separated download-link text into episode and soundtrack entities. For episodes,
 * subtitle entries are first indexed by single episode number, by episode range, or as unmapped.
 * Each video link is then placed under a season/episode key, in one of four source buckets keyed
 * by quality. Finally, each key's buckets are merged into labelled quality-to-URL strings, and
 * matching subtitles are attached. Every entry is a URL optionally followed by ";;"-separated tags
 * such as "anchor:", "txt:", "lang:" or "SS". All working state lives inside one call, but where a
 * special episode lands depends on the order of the input lines. parseOstLinks runs separately and
 * maps each URL line to a title and category.
 */
package com.example.utils

import com.example.data.EpisodeEntity
import com.example.data.OSTPartEntity
import com.example.data.isEnglishSubtitleUrl

object LinkParser {

    /**
     * Identifies one episode group: a season, an inclusive episode span (equal ends for a single
     * episode) and, for specials, the number found after an episode marker. All five fields take
     * part in data-class equality, so together they decide which links share a bucket.
     */
    data class EpGroupKey(
        val seasonNum: Int,
        val epStart: Int,
        val epEnd: Int,
        val isSpecial: Boolean = false,
        val spNum: Double = 0.0
    ) : Comparable<EpGroupKey> {
        /**
         * Orders by season, then regular before special (false sorts before true), then by span
         * start and end. spNum is not compared, so keys that differ only in it sort as equal.
         */
        override fun compareTo(other: EpGroupKey): Int {
            if (this.seasonNum != other.seasonNum) return this.seasonNum.compareTo(other.seasonNum)
            if (this.isSpecial != other.isSpecial) return this.isSpecial.compareTo(other.isSpecial)
            if (this.epStart != other.epStart) return this.epStart.compareTo(other.epStart)
            return this.epEnd.compareTo(other.epEnd)
        }
    }

    /**
     * Parses episode video URLs, groups them by episode and quality, and attaches matching subtitle URLs.
     * Normalizes digits. Combines subtitles if ANY of their multiple episode numbers match the current episode group.
     * Groups quality sources under a single episode version.
     */
    fun parseEpisodeLinks(
        contentId: Int,
        rawText: String,
        subtitleLinks: List<String> = emptyList()
    ): List<EpisodeEntity> {
        // Blank text yields an empty list even when subtitle links are given.
        if (rawText.isBlank()) return emptyList()

        // Track subtitle URLs by exact single episode number AND range-riding
        val singleEpSubs = mutableMapOf<Int, MutableList<String>>()
        // Subtitle URLs by episode range
        val rangeSubs = mutableMapOf<IntRange, MutableList<String>>()
        // Subtitles with no detectable episode number; each one is later appended to every
        // returned episode.
        val unmappedSubs = mutableListOf<String>()
        // Season of a subtitle named with a season-episode marker (e.g. S02E03); it goes to that
        // season's episode when the links have that season
        val subSeasons = mutableMapOf<String, Int>()

        // Each entry is a URL followed by optional ";;" tags. It is filed by a range match (which
        // also fills the per-episode map), otherwise by a single episode number, otherwise as
        // unmapped.
        subtitleLinks.forEach { rawSubEntry ->
            val tokens = rawSubEntry.split(";;")
            // split always returns at least one element, so tokens[0] exists even when an entry
            // has no tags.
            val urlPart = PrmzParser.normalizeSubtitleUrl(tokens[0].trim())
            if (urlPart.isBlank()) return@forEach
            val lowerUrl = urlPart.lowercase()

            // 0. Pure HTML Webpage Filter: Skip any website links or scraping pages (they are not direct subtitle files)
            val isHtmlWebpage = lowerUrl.contains("subf2m.") ||
                               lowerUrl.contains("subscene.") ||
                               lowerUrl.contains("subsource.") ||
                               lowerUrl.contains("subdl.") ||
                               lowerUrl.contains("farsisubtitle.") ||
                               lowerUrl.contains("worldsubtitle.") ||
                               lowerUrl.contains("subkade.") ||
                               lowerUrl.contains("subpack.") ||
                               lowerUrl.contains("/subtitles/")
            // Matching is by substring on the lowercased URL, so any host containing one of these
            // names, or any path with "/subtitles/", drops the entry.
            if (isHtmlWebpage) return@forEach

            // Check contextual information containing episode details (e.g. "episode 1-3", "S01E02")
            val anchorText = tokens.filter { it.startsWith("anchor:") }.joinToString(" ") { it.removePrefix("anchor:") }
            val txtPart = tokens.filter { it.startsWith("txt:") }.joinToString(" ") { it.removePrefix("txt:") }
            
            val hasEngTag = tokens.contains("lang:en")
            val hasFarTag = tokens.contains("lang:fa")
            val isEnglishByHeuristics = hasEngTag || isEnglishSubtitleUrl(urlPart)
            val isPersianByHeuristics = hasFarTag
            // English-only entries get a lang=en marker in the fragment: "a.srt" becomes
            // "a.srt#lang=en", "a.srt#x" becomes "a.srt#x&lang=en", and a URL already containing
            // "lang=en" is kept as is. This tagged URL is the one stored and deduplicated below.
            val targetLangUrl = if (isEnglishByHeuristics && !isPersianByHeuristics) {
                if (urlPart.contains("lang=en")) {
                    urlPart
                } else if (urlPart.contains("#")) {
                    "$urlPart&lang=en"
                } else {
                    "$urlPart#lang=en"
                }
            } else {
                urlPart
            }
            
            // Malformed percent escapes make URLDecoder throw, and then the undecoded URL is used
            // instead. The decoded form only feeds name matching, not the stored URL.
            var decodedSubUrl = try {
                java.net.URLDecoder.decode(urlPart, "UTF-8")
            } catch (e: Exception) {
                urlPart
            }
            val rawSubFileName = decodedSubUrl.substringAfterLast("/")
            // File name plus anchor and txt tags, with Persian/Arabic digits made ASCII so the
            // [0-9] classes below can match them.
            val combinedSubName = normalizeDigits("$rawSubFileName $anchorText $txtPart")
            val normalizedFileByUrl = normalizeDigits(rawSubFileName)
            
            var matchedRangeSubs = false
            
            // 1. Check for specific range subtitles (e.g., anchor "episode 1-3" or "1~2" or "S01E01E02")
            val rangeRegex = Regex("(?i)(?:E|EP|Episode|قسمت(?:[\\s._-]*(?:های|ها|‌های))?)\\s*([0-9]+)[\\s._-]*(?:[-_~]|و|تا|الی|لغایت|to|\\.?E|\\.?EP|\\.?Episode|\\.?قسمت)+[\\s._-]*([0-9]+)")
            // 1.5 Fallback range checks without mandatory word matching (e.g. .e01-e02 or _01-02.srt), tried only when the previous pattern finds nothing
            val fallbackRangeRegex1 = Regex("(?i)\\.e?([0-9]{1,3})[-_~]e?([0-9]{1,3})")
            val fallbackRangeRegex2 = Regex("(?i)(?:^|[\\s._\\-\\(\\[\\/])([0-9]{1,3})\\s*(?:[-_~]|تا|الی|لغایت|to)\\s*([0-9]{1,3})(?:$|[\\s._\\-\\)\\]\\/]|\\.zip|\\.rar|\\.srt)")
            // The first pattern that finds anything wins. fallbackRangeRegex1 looks only at the
            // file name: for example "show.01-02.srt" gives 1 and 2. A match rejected by the
            // checks below does not fall through to a later pattern.
            val rangeMatch = rangeRegex.find(combinedSubName)
                ?: fallbackRangeRegex1.find(normalizedFileByUrl)
                ?: fallbackRangeRegex2.find(combinedSubName)
            rangeMatch?.let { match ->
                val startEp = match.groupValues[1].toIntOrNull() ?: 1
                val endEp = match.groupValues[2].toIntOrNull() ?: startEp
                // A range is kept only when it runs forward, spans at most 60 episodes, and
                // neither end is in 1900..2099 or above 1500. For example "Episode 1-3" passes. A
                // rejected range leaves the entry to the single-number checks.
                if (endEp >= startEp && endEp - startEp <= 60 && (startEp !in 1900..2099) && (endEp !in 1900..2099) && startEp <= 1500 && endEp <= 1500) {
                    val range = startEp..endEp
                    // The range goes into rangeSubs, and every episode inside it goes into
                    // singleEpSubs, so 1..3 adds the URL under 1, 2 and 3. Both lists skip a URL
                    // already present.
                    rangeSubs.getOrPut(range) { mutableListOf() }.run {
                        if (!contains(targetLangUrl)) add(targetLangUrl)
                    }
                    (startEp..endEp).forEach { epNum ->
                        singleEpSubs.getOrPut(epNum) { mutableListOf() }.run {
                            if (!contains(targetLangUrl)) add(targetLangUrl)
                        }
                    }
                    matchedRangeSubs = true
                }
            }
            
            // Entries with an accepted range stop here, so no season is recorded for them.
            if (matchedRangeSubs) return@forEach
            
            // 2. Extract single matching episode marker (e.g. "E1", "EP1", "Episode 5", "قسمت 2")
            var epNum: Int? = null
            // The lookbehind rejects a letter just before the marker, so "the1" is not read as E1,
            // and (?![0-9]) keeps the number whole. The first number outside 1900..2099 and not
            // above 1500 wins.
            val epMarkerRegex = Regex("(?i)(?<![a-zA-Z])(?:E|EP|Episode|قسمت)[\\s._-]*([0-9]+)(?![0-9])")
            for (m in epMarkerRegex.findAll(combinedSubName)) {
                val n = m.groupValues[1].toIntOrNull() ?: continue
                if ((n !in 1900..2099) && n <= 1500) { epNum = n; break }
            }
            
            if (epNum == null) {
                // Fallback: one to three digits between separators in the URL file name, e.g.
                // "show_05.srt" yields 5. Only the first such match is tried.
                val fileNameNoteMarker = Regex("(?i)(?:[\\._\\-\\[])([0-9]{1,3})(?:[\\._\\-\\]]|\\.srt|\\.vtt|\\.ass)")
                val n = fileNameNoteMarker.find(normalizedFileByUrl)?.groupValues?.get(1)?.toIntOrNull()
                // A value in 1900..2099, above 1500 or in the listed set is not taken as an
                // episode number, and the entry then stays unmapped.
                if (n != null && n !in 1900..2099 && n <= 1500 && (n !in listOf(360, 480, 540, 576, 720, 108))) {
                    epNum = n
                }
            }
            
            if (epNum != null) {
                // Only single-episode entries with an S..E.. marker record a season, keyed by the
                // tagged URL. That season later limits which season's episode receives the
                // subtitle.
                Regex("(?i)(?<![a-zA-Z])S([0-9]+)\\s*E[0-9]+").find(combinedSubName)?.groupValues?.get(1)?.toIntOrNull()?.let { subSeasons[targetLangUrl] = it }
                val list = singleEpSubs.getOrPut(epNum) { mutableListOf() }
                if (!list.contains(targetLangUrl)) list.add(targetLangUrl)
            } else {
                // Unmapped entries are kept once each.
                if (!unmappedSubs.contains(targetLangUrl)) unmappedSubs.add(targetLangUrl)
            }
        }

        // Each non-blank trimmed line is one video entry, in the same "url;;tags" form as the
        // subtitle entries.
        val lines = rawText.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }

        val validLinks = lines.filter { 
            val url = it.substringBefore(";;")
            url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true) 
        }

        // The extension check runs on the whole lowercased line, tags included, so a tag
        // mentioning ".mp4" also admits a line, and prdl.ir links pass without any extension. The
        // later filters drop any line that mentions streamsecure or the listed teaser/trailer
        // words anywhere, ignoring case.
        val normalLinks = validLinks.filter { 
            val lower = it.lowercase()
            lower.contains(".mkv") || lower.contains(".mp4") || lower.contains(".avi") || lower.contains(".mov") || 
            lower.contains(".webm") || lower.contains(".flv") || lower.contains(".wmv") || lower.contains("prdl.ir")
        }.filter { 
            !it.contains("streamsecure", ignoreCase = true)
        }.filter { 
            // Filter out Teaser and Trailer links automatically
            !it.contains("teaser", ignoreCase = true) && !it.contains("trailer", ignoreCase = true) && 
            !it.contains("تیزر", ignoreCase = true) && !it.contains("تریلر", ignoreCase = true)
        }

        // Group qualities by episode key; each group holds quality -> URL maps per source type
        val groupsByEpAndQuality = mutableMapOf<EpGroupKey, EpVersionGroup>()

        // Highest regular episode start seen so far, in line order. Specials read it, so a special
        // listed before any numbered episode is placed at episode 1.
        var maxEpNum = 0

        // Season-episode range marker (e.g. "S04E17 to E23"):
        val specialRangeMarker = Regex("(?i)(?<![a-zA-Z])S([0-9]+)\\s*E([0-9]+)[\\s._-]*(?:[-_~]|و|تا|to|\\.?E|\\.?EP|\\.?Episode|\\.?قسمت)+[\\s._-]*([0-9]+)(?![0-9])")
        // Explicit season-episode single marker (e.g. S01E02) to determine the season:
        val specialSingleMarker = Regex("(?i)(?<![a-zA-Z])S([0-9]+)\\s*E([0-9]+)(?![0-9])")
        // Range markers like E9-E10 / EP1-2 / Episode 13 to E24
        val rangeMarker = Regex("(?i)(?<![a-zA-Z])(?:E|EP|Episode|قسمت)\\s*([0-9]+)[\\s._-]*(?:[-_~]|و|تا|to|\\.?E|\\.?EP|\\.?Episode|\\.?قسمت)+[\\s._-]*([0-9]+)(?![0-9])")
        // Fallback range markers like .1-20, .1~20, 1-20, etc.
        val fallbackRangeMarker = Regex("(?i)(?:^|[\\s._\\-\\\\/])([0-9]{1,3})\\s*(?:[-_~]|و|تا|to)\\s*([0-9]{1,3})(?:$|[\\s._\\-\\\\/])")
        // Explicit episode/special episode markers (excluding S01E02 which is captured by specialSingleMarker)
        val epMarker = Regex("(?i)(?<![a-zA-Z])(?:E|EP|Episode|قسمت)[\\s._-]*([0-9]+)(?![0-9])")
        // Special episode marker
        val spMarker = Regex("(?i)(special|_sp_|-sp-|\\.sp\\.)")
        // Softsub patterns:
        val softSubRegex = Regex("(?i)((?:^|[\\._/])ss(?:$|[\\._/]|[\\.](?:mkv|mp4|avi|mov|webm|flv|wmv))|soft\\.sub|softsub|hardsub|#ss|&ss=1)")

        // Pass 1: Extract raw groups, qualities, web/tv tags per specific parsed episode key and bucket them
        normalLinks.forEach { fullEntry ->
            val tokens = fullEntry.split(";;")
            // var because a soft-sub marker may be appended below.
            var videoUrl = tokens[0]
            
            // A token equal to "SS", or any token containing "hardsub" or the Persian tag, routes
            // the link to the soft-sub bucket. The exact tokens "SRC:WEB" and "SRC:TV" force the
            // source type.
            val isSoftSubByTag = tokens.any { it.equals("SS", ignoreCase = true) || it.contains("hardsub", true) || it.contains("چسبیده", true) }
            val isWebDlByTag = tokens.any { it.equals("SRC:WEB", ignoreCase = true) }
            val isTvRipByTag = tokens.any { it.equals("SRC:TV", ignoreCase = true) }
            val anchorText = tokens.filter { it.startsWith("anchor:") }.joinToString(" ") { it.removePrefix("anchor:") }
            val txtPart = tokens.filter { it.startsWith("txt:") }.joinToString(" ") { it.removePrefix("txt:") }
            
            // The decoded form is used for marker and source detection, while the original
            // videoUrl is what gets stored.
            var decoded = try { java.net.URLDecoder.decode(videoUrl, "UTF-8") } catch (e: Exception) { videoUrl }
            var fileName = decoded.substringAfterLast("/")
            // Episode markers are searched only in the file name and txt tags; anchor text is used
            // for quality instead.
            val combinedForSearch = "$fileName $txtPart"
            
            // Marker priority: season-episode range > season-episode > episode range > episode marker > bare number
            val isSpecial = spMarker.containsMatchIn(fileName) || spMarker.containsMatchIn(decoded)
            
            // With these defaults, a link with no usable marker ends up as season 1 episode 1.
            var seasonNum = 1
            var epStart = 1
            var epEnd = 1
            var spNum = 0.0
            
            // Detection checks both the file name and the whole decoded URL, so a "special"
            // directory segment marks every file under it.
            if (isSpecial) {
                // Specials are placed at the highest episode number seen so far
                val explicitNum = epMarker.findAll(combinedForSearch)
                    .mapNotNull { it.groupValues[1].toIntOrNull() }
                    .firstOrNull { (it !in 1900..2099) && it <= 1500 }
                
                // spNum is the first episode-marker number that passes the range checks, or 1 if
                // there is none. epStart reuses maxEpNum, so a special after episodes 1 to 10 gets
                // start 10 and sorts after regular episode 10.
                spNum = (explicitNum ?: 1).toDouble()
                epStart = if (maxEpNum > 0) maxEpNum else 1
                epEnd = epStart // Specials are single items
                
                // Extract original season number if present (e.g. S01E05 -> Season 1)
                val seasonMarkerMatch = specialSingleMarker.findAll(combinedForSearch).firstOrNull {
                    // The first S..E.. match whose season is at most 50 supplies the season. A
                    // season too long for Int is accepted here but then parses as null, which
                    // gives season 1.
                    it.groupValues[1].toIntOrNull()?.let { s -> s <= 50 } ?: true
                }
                seasonNum = seasonMarkerMatch?.groupValues?.get(1)?.toIntOrNull() ?: 1
            } else {
                // Pass A: check season-episode range (S04E17 to E23)
                val sRangeMatch = specialRangeMarker.findAll(combinedForSearch).firstOrNull { m ->
                    val s = m.groupValues[1].toIntOrNull() ?: 1
                    val v1 = m.groupValues[2].toIntOrNull() ?: 1
                    val v2 = m.groupValues[3].toIntOrNull() ?: v1
                    if (s > 50) return@firstOrNull false
                    if ((v1 in 1900..2099) || (v2 in 1900..2099) || v1 > 1500 || v2 > 1500) return@firstOrNull false
                    true
                }

                // Pass A: "S04E17 to E23" gives season 4, episodes 17..23. "S04E17-E40" spans 23
                // episodes, so it collapses to episode 17 alone. Candidates with a season above
                // 50, or an end in 1900..2099 or above 1500, are skipped in favour of the next
                // match.
                if (sRangeMatch != null) {
                    seasonNum = sRangeMatch.groupValues[1].toIntOrNull() ?: 1
                    epStart = sRangeMatch.groupValues[2].toIntOrNull() ?: 1
                    epEnd = sRangeMatch.groupValues[3].toIntOrNull() ?: epStart
                    // Backward or overly long ranges collapse to a single episode
                    if (epEnd < epStart || epEnd - epStart > 15) epEnd = epStart
                } else {
                    // Pass B: check pure single season-episode slice
                    val sSingleMatch = specialSingleMarker.findAll(combinedForSearch).firstOrNull { m ->
                        val s = m.groupValues[1].toIntOrNull() ?: 1
                        val e = m.groupValues[2].toIntOrNull() ?: 1
                        if (s > 50) return@firstOrNull false
                        if ((e in 1900..2099) || e > 1500) return@firstOrNull false
                        true
                    }

                    // Pass B: a single S..E.. marker sets both season and episode, e.g. "S02E05"
                    // gives season 2 episode 5.
                    if (sSingleMatch != null) {
                        seasonNum = sSingleMatch.groupValues[1].toIntOrNull() ?: 1
                        epStart = sSingleMatch.groupValues[2].toIntOrNull() ?: 1
                        epEnd = epStart
                    } else {
                        // Pass C: standard episode ranges (Episodes 13-24 / Ep 1-2 / 1-20)
                        val rRangeMatch = rangeMarker.findAll(combinedForSearch).firstOrNull { m ->
                            val v1 = m.groupValues[1].toIntOrNull() ?: 1
                            val v2 = m.groupValues[2].toIntOrNull() ?: v1
                            // Pass C: rangeMarker matches are tried first, and fallbackRangeMarker
                            // only when none passes. Forward spans of at most 15 are kept:
                            // "E9-E10" gives 9..10, while "Show.1-20.mkv" is rejected as too long
                            // and goes on to later passes. The season stays 1 here.
                            if ((v1 in 1900..2099) || (v2 in 1900..2099) || v1 > 1500 || v2 > 1500 || v2 < v1 || (v2 - v1 > 15)) return@firstOrNull false
                            true
                        } ?: fallbackRangeMarker.findAll(combinedForSearch).firstOrNull { m ->
                            val v1 = m.groupValues[1].toIntOrNull() ?: 1
                            val v2 = m.groupValues[2].toIntOrNull() ?: v1
                            if ((v1 in 1900..2099) || (v2 in 1900..2099) || v1 > 1500 || v2 > 1500 || v2 < v1 || (v2 - v1 > 15)) return@firstOrNull false
                            true
                        }

                        if (rRangeMatch != null) {
                            epStart = rRangeMatch.groupValues[1].toIntOrNull() ?: 1
                            epEnd = rRangeMatch.groupValues[2].toIntOrNull() ?: epStart
                        } else {
                            // Pass D: explicit single episode marker (EP 5 / Episode 5 / E5)
                            val eMarkMatch = epMarker.findAll(combinedForSearch)
                                .mapNotNull { it.groupValues[1].toIntOrNull() }
                                .firstOrNull { (it !in 1900..2099) && it <= 1500 }

                            // Pass D: the first plain episode marker such as "Episode 5" or "E5"
                            // gives a single episode.
                            if (eMarkMatch != null) {
                                epStart = eMarkMatch
                                epEnd = eMarkMatch
                            } else {
                                // Pass E: raw consecutive number from file name (test_05.mkv / anime_6.mp4)
                                val consecutiveMarker = Regex("(?i)(?:[\\._\\-\\[\\(\\s])([0-9]{1,3})(?:[\\._\\-\\]\\)\\s]|$)")
                                // Pass E: the first one-to-three digit number between separators
                                // in the file name that is not in the listed set. For example
                                // "test_05.mkv" gives 5, since the "e" in "test" follows a letter
                                // and so failed Pass D.
                                val fallNum = consecutiveMarker.findAll(fileName)
                                    .mapNotNull { it.groupValues[1].toIntOrNull() }
                                    .firstOrNull { !(it in listOf(360, 450, 480, 540, 576, 720, 108, 264, 265)) }

                                if (fallNum != null) {
                                    epStart = fallNum
                                    epEnd = fallNum
                                } else {
                                    epStart = 1
                                    epEnd = 1
                                }
                            }
                        }
                    }
                }
                // Only regular episodes raise maxEpNum, and starts in 1900..2099 are ignored.
                if (epStart > maxEpNum && (epStart !in 1900..2099)) {
                    maxEpNum = epStart
                }
            }

            // The key includes spNum, so two specials with different numbers at the same position
            // get separate buckets.
            val epKey = EpGroupKey(seasonNum, epStart, epEnd, isSpecial = isSpecial, spNum = spNum)
            // The quality label comes from the file name first, then the anchor text.
            val quality = extractQualityLabel(fileName, anchorText)
            
            // Soft-sub is also detected in the decoded URL, for example from an "ss" segment,
            // "softsub", "hardsub", or an existing "#ss" or "&ss=1" marker.
            val isSoftSubByUrl = softSubRegex.containsMatchIn(decoded)
            val isSoftSub = isSoftSubByTag || isSoftSubByUrl
            
            val isWebSrc = isWebDlByTag || isWebDl(decoded, txtPart, anchorText)
            // A link detected as both web and TV counts only as web.
            val isTvSrc = (isTvRipByTag || isTvRip(decoded, txtPart, anchorText)) && !isWebSrc
            
            // Tag soft-sub URLs with a soft-sub marker
            if (isSoftSub && !softSubRegex.containsMatchIn(videoUrl)) {
                // The marker lets a soft-sub URL be recognized again from the URL alone: "a.mkv"
                // becomes "a.mkv#ss", and "a.mkv#x" becomes "a.mkv#x&ss=1". This step is skipped
                // when the raw URL already matches.
                videoUrl = if (videoUrl.contains("#")) "$videoUrl&ss=1" else "$videoUrl#ss"
            }
            
            val versionContainer = groupsByEpAndQuality.getOrPut(epKey) { EpVersionGroup() }
            
            // Priority is soft-sub, then web, then TV, then raw. Within a bucket the first URL for
            // a quality is kept, and later duplicates are dropped.
            if (isSoftSub) {
                if (!versionContainer.ssQualities.containsKey(quality)) versionContainer.ssQualities[quality] = videoUrl
            } else if (isWebSrc) {
                if (!versionContainer.webQualities.containsKey(quality)) versionContainer.webQualities[quality] = videoUrl
            } else if (isTvSrc) {
                if (!versionContainer.tvQualities.containsKey(quality)) versionContainer.tvQualities[quality] = videoUrl
            } else {
                if (!versionContainer.rawQualities.containsKey(quality)) versionContainer.rawQualities[quality] = videoUrl
            }
        }

        // Keys are already unique map keys. The sort uses the same order as compareTo and is
        // stable, so keys equal under it keep the order in which they were first seen.
        val uniqueKeys = groupsByEpAndQuality.keys.distinct().sortedWith(compareBy({ it.seasonNum }, { it.isSpecial }, { it.epStart }, { it.epEnd }))
        
        val seriesHasWebPresence = groupsByEpAndQuality.values.any { version -> version.webQualities.isNotEmpty() }
        val seriesHasTvPresence = groupsByEpAndQuality.values.any { version -> version.tvQualities.isNotEmpty() }
        // Source labelling depends on the whole series: quality names get a source suffix only
        // when some episode has web links and some episode has TV links.
        val seriesUsesCombinedSources = seriesHasWebPresence && seriesHasTvPresence

        // Pass 2: Map, compile qualities, normalized subtitle list and assign labels
        return uniqueKeys.map { key ->
            val version = groupsByEpAndQuality[key] ?: EpVersionGroup()
            
            val mergedQualsMap = mutableMapOf<String, String>()
            
            // Combined case: each source gets its own suffix, so the same quality from different
            // sources does not overwrite itself. Raw qualities stay unsuffixed.
            if (seriesUsesCombinedSources) {
                version.webQualities.forEach { (quality, url) -> mergedQualsMap["$quality (WEB-DL)"] = url }
                version.tvQualities.forEach { (quality, url) -> mergedQualsMap["$quality (HDTV)"] = url }
                version.ssQualities.forEach { (quality, url) -> mergedQualsMap["$quality (سافت‌ساب)"] = url }
                version.rawQualities.forEach { (quality, url) -> mergedQualsMap[quality] = url }
            } else {
                // Single-source case: the one source present (web first, then TV, else raw)
                // supplies plain quality names.
                if (seriesHasWebPresence) {
                    version.webQualities.forEach { (quality, url) -> mergedQualsMap[quality] = url }
                } else if (seriesHasTvPresence) {
                    version.tvQualities.forEach { (quality, url) -> mergedQualsMap[quality] = url }
                } else {
                    version.rawQualities.forEach { (quality, url) -> mergedQualsMap[quality] = url }
                }
                
                // A soft-sub entry takes the plain name unless that name is already used, and then
                // gets the soft-sub suffix. For example, web {720p: a} plus soft-sub {720p: b}
                // gives "720p" → a and the suffixed 720p → b.
                version.ssQualities.forEach { (quality, url) ->
                    val finalQuality = if (mergedQualsMap.containsKey(quality)) "$quality (سافت‌ساب)" else quality
                    mergedQualsMap[finalQuality] = url
                }
                // Raw qualities fill only names that are still missing, so after web or TV they
                // never replace an entry.
                version.rawQualities.forEach { (quality, url) ->
                    if (!mergedQualsMap.containsKey(quality)) mergedQualsMap[quality] = url
                }
            }
            
            // mutableMapOf keeps insertion order, so entries appear as "quality|url" joined by
            // ";;" in the order added above. This string becomes the url1080p field.
            var sourcesStr = mergedQualsMap.entries.joinToString(";;") { "${it.key}|${it.value}" }
            
            // Default lower-quality link: the first key present in this chain, else the first
            // merged URL, else "".
            val url480p = mergedQualsMap["480p (WEB-DL)"] ?: mergedQualsMap["480p"] ?: 
                             mergedQualsMap["540p (WEB-DL)"] ?: mergedQualsMap["540p"] ?: 
                             mergedQualsMap["480p (HDTV)"] ?: mergedQualsMap["360p"] ?: 
                             mergedQualsMap.values.firstOrNull() ?: ""
                             
            // Default higher-quality link, chosen the same way. When nothing near these qualities
            // exists, both defaults can point to the same first URL.
            val url720p = mergedQualsMap["720p (WEB-DL)"] ?: mergedQualsMap["720p"] ?: 
                              mergedQualsMap["720p x265 (WEB-DL)"] ?: mergedQualsMap["720p x265"] ?: 
                              mergedQualsMap["720p (HDTV)"] ?: mergedQualsMap["1080p (WEB-DL)"] ?: 
                              mergedQualsMap["1080p"] ?: 
                              mergedQualsMap.values.firstOrNull() ?: ""
            
            if (sourcesStr.isBlank()) {
                sourcesStr = mergedQualsMap["1080p (WEB-DL)"] ?: mergedQualsMap["1080p"] ?: 
                             mergedQualsMap.values.firstOrNull() ?: ""
            }

            // Persian title: the season prefix appears only above season 1, and a span shows its
            // two ends rather than every episode.
            val epLabel = if (key.isSpecial) {
                if (key.seasonNum > 1) {
                    "فصل ${key.seasonNum} قسمت ویژه"
                } else {
                    "قسمت ویژه"
                }
            } else {
                if (key.epStart != key.epEnd) {
                    if (key.seasonNum > 1) {
                        "فصل ${key.seasonNum} قسمت ${key.epStart} و ${key.epEnd}"
                    } else {
                        "قسمت ${key.epStart} و ${key.epEnd}"
                    }
                } else {
                    if (key.seasonNum > 1) {
                        "فصل ${key.seasonNum} قسمت ${key.epStart}"
                    } else {
                        "قسمت ${key.epStart}"
                    }
                }
            }
            
            // Sort number is season × 100000 + start × 100, plus 50 for spans and 1 for specials.
            // For example, season 2 episodes 5..6 gives 200550, and a season-1 special at episode
            // 10 gives 101001.
            val sortInt = (key.seasonNum * 100000) + (key.epStart * 100) + 
                          (if (key.epStart != key.epEnd) 50 else 0) + (if (key.isSpecial) 1 else 0)

            // Aggregate and compile subtitles belonging to this episode range
            val aggregatedSubs = mutableListOf<String>()
            // Single-episode subtitles are collected for every episode in the key's span. Next,
            // range subtitles are added when the range overlaps the span (either end of the key
            // inside the range, or the range start inside the key), so range 1..3 reaches key
            // 3..4. Range subtitles are not filtered by season.
            for (ep in key.epStart..key.epEnd) {
                // A subtitle with a recorded season is kept if that season matches the key, or if
                // no returned key has that season. For example, an S02E03 subtitle with only
                // season-1 links attaches to season 1 episode 3.
                singleEpSubs[ep]?.let { aggregatedSubs.addAll(it.filter { sub -> subSeasons[sub].let { s -> s == null || s == key.seasonNum || uniqueKeys.none { k -> k.seasonNum == s } } }) }
            }
            // Add subtitles of ranges that overlap this episode range
            rangeSubs.filter { (range, _) ->
                (key.epStart <= range.last && range.first <= key.epStart) ||
                (key.epEnd <= range.last && range.first <= key.epEnd) ||
                (key.epStart <= range.first && range.first <= key.epEnd)
            }.values.forEach { aggregatedSubs.addAll(it) }

            // Append unmappable files
            unmappedSubs.forEach { un ->
                if (!aggregatedSubs.contains(un)) aggregatedSubs.add(un)
            }

            // Duplicates from overlapping paths are removed. The stable sort moves subtitles that
            // look English after the others, and the result is joined by "|||".
            val finalSubsStr = aggregatedSubs.distinct().filter { it.isNotBlank() }.sortedBy { if (isEnglishSub(it)) 1 else 0 }.joinToString("|||")

            // duration is the same fixed Persian string for every episode.
            EpisodeEntity(
                contentId = contentId,
                episodeNumber = sortInt,
                title = epLabel,
                url480p = url480p,
                url720p = url720p,
                url1080p = sourcesStr,
                duration = "60 دقیقه",
                subtitleUrl = finalSubsStr
            )
        }
    }

    /**
     * Plain substring test, so any URL containing "eng" anywhere counts.
     */
    private fun isEnglishSub(s: String): Boolean {
        val lower = s.lowercase()
        return lower.contains("eng") || lower.contains("english") || 
               lower.contains(".en.") || lower.contains("-en-") || 
               lower.contains("_en_") || lower.contains("engsub")
    }

    /**
     * Substring test on the URL, txt and anchor text together. The two regexes catch "web" or "nf"
     * only as a separate segment bounded by '.', '_', '-' or '/'.
     */
    private fun isWebDl(url: String, txtPart: String, anchorPart: String): Boolean {
        val text = "$url $txtPart $anchorPart".lowercase()
        return text.contains("web-dl") || text.contains("webdl") || text.contains("web.dl") ||
               text.contains("web-rip") || text.contains("webrip") || text.contains("web.rip") ||
               text.contains("netflix") || text.contains("نتفلیکس") || 
               text.contains("disney") || text.contains("دیزنی") ||
               text.contains("dsnp") || text.contains("tving") ||
               text.contains("wavve") || text.contains("iqiyi") ||
               text.contains("wetv") || text.contains("viki") ||
               text.contains("نسخه وب") || text.contains("وب دی ال") ||
               Regex("(?i)([\\._\\-\\/]web[\\._\\-\\/])").containsMatchIn(text) ||
               Regex("(?i)([\\._\\-\\/]nf[\\._\\-\\/])").containsMatchIn(text)
    }

    /**
     * Same approach as isWebDl for TV terms; "tv" on its own counts only as a bounded segment.
     */
    private fun isTvRip(url: String, txtPart: String, anchorPart: String): Boolean {
        val text = "$url $txtPart $anchorPart".lowercase()
        return text.contains("hdtv") || text.contains("tvrip") || text.contains("hdtvrip") ||
               text.contains("نسخه tv") || text.contains("نسخه hdtv") || text.contains("نسخه تلویزیونی") ||
               Regex("(?i)([\\._\\-\\/]tv[\\._\\-\\/])").containsMatchIn(text)
    }

    /**
     * Safely normalizes Persian/Arabic/Hindi-Arabic digits (۰-۹ / ٠-٩) to standard ASCII (0-9).
     */
    fun normalizeDigits(input: String): String {
        // Each replace maps one digit and leaves other characters unchanged, so "۱۲" and "١٢" both
        // become "12".
        return input.replace('۰', '0').replace('۱', '1').replace('۲', '2').replace('۳', '3')
                .replace('۴', '4').replace('۵', '5').replace('۶', '6').replace('۷', '7')
                .replace('۸', '8').replace('۹', '9')
                .replace('٠', '0').replace('١', '1').replace('٢', '2').replace('٣', '3')
                .replace('٤', '4').replace('٥', '5').replace('٦', '6').replace('٧', '7')
                .replace('٨', '8').replace('٩', '9')
    }

    /**
     * The label is the first three- or four-digit number followed by "p", taken from the file name
     * and then the anchor. Otherwise a listed bare number with word boundaries gets "p" added, and
     * otherwise it is "540p". " x265" is appended when x265, hevc or 10bit appears in either text,
     * so "Show.1080p.HEVC.mkv" gives "1080p x265".
     */
    private fun extractQualityLabel(fileName: String, anchorText: String): String {
        val combined = fileName.lowercase()
        val combinedAnchor = anchorText.lowercase()
        val isX265 = combined.contains("x265") || combined.contains("hevc") || combined.contains("10bit") ||
                     combinedAnchor.contains("x265") || combinedAnchor.contains("hevc") || combinedAnchor.contains("10bit")
        val pRegex = Regex("(?i)([0-9]{3,4}p)")
        val baseLabel = pRegex.find(combined)?.groupValues?.get(1)?.lowercase()
            ?: pRegex.find(combinedAnchor)?.groupValues?.get(1)?.lowercase()
            ?: run {
                val qRegex = Regex("(?i)\\b(2160|1080|720|576|540|480|450|360)\\b")
                val qMatch = qRegex.find(combined) ?: qRegex.find(combinedAnchor)
                if (qMatch != null) {
                    val v = qMatch.groupValues[1]
                    "${v}p"
                } else {
                    "540p"
                }
            }
        return if (isX265) "$baseLabel x265" else baseLabel
    }

    /**
     * Parses OST download URLs, extracts part numbers and titles,
     * detects "Various Artists", and builds OST part entities.
     */
    fun parseOstLinks(
        contentId: Int,
        rawText: String
    ): List<OSTPartEntity> {
        // Blank input gives an empty list.
        if (rawText.isBlank()) return emptyList()

        val lines = rawText.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() && (it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)) }

        // Matches "Part3", "Part_3" or the Persian word followed by digits.
        val partRegex = Regex("(?i)(?:Part|پارت)[\\s._-]*([0-9]+)")

        return lines.mapIndexed { index, fullEntry ->
            val tokens = fullEntry.split(";;", limit = 2)
            val url = tokens[0]
            // split with limit 2 keeps everything after the first ";;" as the anchor label,
            // including any further ";;".
            var anchorLabel = tokens.getOrNull(1) ?: ""
            var decoded = try { java.net.URLDecoder.decode(url, "UTF-8") } catch (e: Exception) { url }
            val fileName = decoded.substringAfterLast("/")
            val partMatch = partRegex.find(fileName)
            // "VA" must stand alone between non-letters, ignoring case, so "VA_Album.mp3" matches
            // but "Java.mp3" does not. "Various" matches anywhere in the name.
            val isVarious = Regex("(?i)(?<![a-zA-Z])VA(?![a-zA-Z])").containsMatchIn(fileName) || fileName.contains("Various", ignoreCase = true)

            // The anchor label wins, and then only the category reflects the various-artists
            // check. Next come various artists, then a part number, then the file name.
            val (finalTitle, finalCategory) = when {
                anchorLabel.isNotBlank() -> {
                    val cat = if (isVarious) "موسیقی متن کامل" else "OST"
                    Pair(anchorLabel, cat)
                }
                isVarious -> {
                    Pair("آلبوم کامل (Various Artists)", "موسیقی متن کامل")
                }
                partMatch != null -> {
                    val pNum = partMatch.groupValues[1]
                    // For example "OST_Part3.mp3" gives part "3" and category "OST Part 3".
                    Pair("موسیقی متن - پارت $pNum", "OST Part $pNum")
                }
                else -> {
                    // The fallback title is the file name without its last extension. An empty
                    // result uses a numbered Persian title starting at 1.
                    val cleanName = fileName.substringBeforeLast(".").replace("%20", " ")
                    Pair(if (cleanName.isNotBlank()) cleanName else "آهنگ شماره ${index + 1}", "OST")
                }
            }

            // The category is stored in the artist field.
            OSTPartEntity(
                artist = finalCategory,
                title = finalTitle,
                contentId = contentId,
                url = url
            )
        }
    }
}
