package com.example.data

import java.net.URLEncoder

// Helper to parse genres into (name, link) pairs
fun ContentEntity.getGenreList(): List<Pair<String, String>> {
    if (genres.isBlank()) return emptyList()
    return genres.split(",").mapNotNull { 
        val token = it.trim()
        if (token.isBlank()) null
        else if (token.contains("|")) {
            // Parts after the second are ignored; "Drama|" keeps "Drama" with a search URL, and
            // "|x" is dropped.
            val parts = token.split("|")
            val title = parts[0].trim()
            val url = parts.getOrNull(1)?.trim() ?: ""
            if (title.isBlank()) null else {
                val finalUrl = url.ifBlank { "https://media-site.example/?s=" + URLEncoder.encode(title, "UTF-8") }
                title to finalUrl
            }
        } else {
            // URLEncoder encodes spaces as '+', so "a b" searches for "a+b".
            token to ("https://media-site.example/?s=" + URLEncoder.encode(token, "UTF-8"))
        }
    }
}

// Helper to check if currently showing on air based on status or expired flags
fun ContentEntity.isOnAir(): Boolean {
    if (status == "COMING_SOON") return false
    val fullCheckStr = "$lastUpdatedEpisode $lastSubtitleEpisode $synopsis $title"
    // These phrases are checked before any status, so even an ON_THE_AIR status returns false when
    // one appears.
    if (fullCheckStr.contains("قسمت آخر") || 
        fullCheckStr.contains("قسمت اخر") || 
        fullCheckStr.contains("پایان یافته") || 
        fullCheckStr.contains("قسمت پایانی")) {
        return false
    }
    
    // A COMPLETED entry reaches the on-air check only if "پخش" appears in genres, title or
    // synopsis; otherwise it is always false.
    if (status != "COMPLETED" || genres.contains("پخش") || title.contains("پخش") || synopsis.contains("پخش")) {
        val genresLower = genres.lowercase()
        val combinedLower = "$genresLower $title $synopsis".lowercase()
        val hasOnAirMark = status == "ON_THE_AIR_K_C_J" || 
                           status == "ON_THE_AIR_VARIETY" || 
                           status == "ON_THE_AIR" ||
                           combinedLower.contains("در حال پخش") ||
                           combinedLower.contains("درحال پخش") ||
                           combinedLower.contains("درحال\u200cپخش") ||
                           combinedLower.contains("در-حال-پخش") ||
                           combinedLower.contains("درحال-پخش") ||
                           genresLower.contains("%d8%af%d8%b1-%d8%ad%d8%a7%d9%84-%d9%be%d8%ae%d8%b4")
        if (hasOnAirMark) return true
    }
    return false
}

// Helper to check if it's a movie
fun ContentEntity.isMovie(): Boolean {
    // On-air wins over every movie marker below.
    if (isOnAir()) return false
    return contentType == "MOVIE" || 
           status == "MOVIE" || 
           title.contains("فیلم") || 
           englishTitle.contains("Movie", ignoreCase = true) || 
           genres.contains("فیلم") ||
           genres.contains("سینمایی")
}

// Helper to get display genres string
fun ContentEntity.getDisplayGenres(): String {
    return getGenreList().joinToString(", ") { it.first }
}

// Normalizes the country, or deduces one from title, genres and synopsis when it is blank
fun ContentEntity.getCountryName(): String {
    // A set country is normalized by substring; an unmatched value is returned trimmed.
    if (country.isNotBlank()) {
        val c = country.trim()
        return when {
            c.contains("کره") -> "کره"
            c.contains("چین") -> "چین"
            c.contains("ژاپن") -> "ژاپن"
            c.contains("تایلند") -> "تایلند"
            c.contains("تایوان") -> "تایوان"
            c.contains("هند") -> "هند"
            c.contains("ترک") -> "ترکیه"
            c.contains("اندونزی") -> "اندونزی"
            c.contains("سنگاپور") -> "سنگاپور"
            c.contains("فیلیپین") -> "فیلیپین"
            c.contains("آمریک") || c.contains("usa", ignoreCase = true) -> "آمریکا"
            else -> c
        }
    }
    // First match wins, and Korea is tested last, so a text mentioning Korea and China maps to
    // China.
    val combined = "$title $englishTitle $genres $synopsis".lowercase()
    return when {
        combined.contains("چین") || combined.contains("چینی") || combined.contains("chinese") || combined.contains("china") -> "چین"
        combined.contains("ژاپن") || combined.contains("ژاپنی") || combined.contains("japanese") || combined.contains("japan") || combined.contains("انیمه") || combined.contains("anime") -> "ژاپن"
        combined.contains("تایلند") || combined.contains("تایلندی") || combined.contains("thai") -> "تایلند"
        combined.contains("تایوان") || combined.contains("تایوانی") || combined.contains("taiwan") -> "تایوان"
        """\b(هند|هندی|indian|bollywood)\b""".toRegex().containsMatchIn(combined) || combined.contains(" هند ") -> "هند"
        combined.contains("ترک") || combined.contains("turkish") -> "ترکیه"
        combined.contains("اندونزی") -> "اندونزی"
        combined.contains("سنگاپور") -> "سنگاپور"
        combined.contains("فیلیپین") -> "فیلیپین"
        combined.contains("آمریک") || combined.contains("american") || combined.contains("usa") -> "آمریکا"
        combined.contains("کره") || combined.contains("korean") || combined.contains("korea") -> "کره"
        else -> ""
    }
}

// Get formatted episode name string properly (single episode vs multi)
fun ContentEntity.getFormattedEpisodeCount(episodesListSize: Int = 0): String {
    // isMovie is checked first, so an on-air title is never labelled a movie here.
    if (isMovie() || totalEpisodes == "1") {
        return "۱ قسمت (فیلم)"
    }
    // Priority order: totalEpisodes as given (not range-checked), then the list size, then a
    // number parsed from lastUpdatedEpisode.
    val rawNum = when {
        totalEpisodes.isNotBlank() -> totalEpisodes
        episodesListSize > 0 -> episodesListSize.toString()
        lastUpdatedEpisode.isNotBlank() -> {
            // Extract episode number from patterns like "با زیرنویس قسمت 5"
            val m = """قسمت\s*(\d+)""".toRegex().find(lastUpdatedEpisode)
            if (m != null) {
                val numStr = m.groupValues[1]
                val num = numStr.toIntOrNull()
                // Numbers in 1900..2099 are treated as years and anything above 1500 is rejected,
                // so "قسمت 2023" yields "" and not a count.
                if (num != null && num !in 1900..2099 && num <= 1500) numStr else ""
            } else {
                // If the lastUpdatedEpisode contains Persian date, countdown, or status but NO explicit "قسمت" marker, 
                // it means the status has no episode number. We should NOT extract numbers like 06 or 13 from date strings!
                val isDateOrStatusStr = """پخش|شهریور|مهر|آبان|آذر|دی|بهمن|اسفند|فروردین|اردیبهشت|خرداد|تیر|مرداد|شنبه|یکشنبه|دوشنبه|سه\s*شنبه|چهار\s*شنبه|پنج\s*شنبه|جمعه|ماه|سال""".toRegex().containsMatchIn(lastUpdatedEpisode)
                // Without a "قسمت" marker, date, weekday or airing words mean the digits are day
                // or month numbers, so no count is taken.
                if (isDateOrStatusStr) {
                    ""
                } else {
                    // Only the first standalone number is used, with the same year and upper-bound
                    // limits.
                    val m2 = """\b(\d+)\b""".toRegex().find(lastUpdatedEpisode)
                    val num = m2?.value?.toIntOrNull()
                    if (num != null && num !in 1900..2099 && num <= 1500) num.toString() else ""
                }
            }
        }
        else -> ""
    }
    
    // Only ASCII digits are mapped to Persian digits; other characters pass through.
    if (rawNum.isNotBlank()) {
        // Convert English digits to Persian
        val persianCount = rawNum.map { c ->
            when (c) {
                '0' -> '۰'
                '1' -> '۱'
                '2' -> '۲'
                '3' -> '۳'
                '4' -> '۴'
                '5' -> '۵'
                '6' -> '۶'
                '7' -> '۷'
                '8' -> '۸'
                '9' -> '۹'
                else -> c
            }
        }.joinToString("")
        return "$persianCount قسمت"
    }
    return "سریال"
}

// Helper function to determine if a subtitle link is English precisely using strict query parameters and syntax suffixes
fun isEnglishSubtitleUrl(url: String): Boolean {
    val cleanUrl = url.lowercase().trim()
    
    // 1. Strict query parameter language matching (e.g. ?lang=en or #lang=en)
    if (cleanUrl.contains("lang=en") || cleanUrl.contains("#en") || cleanUrl.contains("&en") || cleanUrl.contains(";;lang:en")) {
        return true
    }
    
    // 2. Extract the actual path part (before the first #, ? or ;;)
    val pathPart = cleanUrl.substringBefore("#").substringBefore("?").substringBefore(";;")
    
    val containsEng = pathPart.contains("english") || pathPart.contains("engsub") || 
                      pathPart.contains(".en.") || pathPart.contains("-en-") || pathPart.contains("_en_") || 
                      pathPart.contains("[english") ||
                      (pathPart.contains("eng") && !pathPart.contains("peng") && !pathPart.contains("feng"))
                      
    val containsFa = pathPart.contains("farsi") || pathPart.contains("persian") || 
                     pathPart.contains("persub") || pathPart.contains(".fa.") || 
                     pathPart.contains("-fa-") || pathPart.contains("_fa_")
    
    // Return English if it contains eng-related definitions without conflicting with farsi tags
    return containsEng && !containsFa
}
