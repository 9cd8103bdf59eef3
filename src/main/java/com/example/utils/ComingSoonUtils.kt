/*
 * Turns a free-form, mostly Persian release note into a countdown to its release date.
 * calculateCountdown converts non-ASCII digits to ASCII and then tries five parsers in a fixed
 * order: relative days, Jalali month names, seasons, ISO dates and Gregorian month names. The
 * first parser that yields a date wins. Jalali dates go through jalaliToGregorian so the gap from
 * SimpleDate.now() can be measured, and Gregorian matches go back through gregorianToJalali for
 * display. Digit patterns need toEnglishDigits first, because they only match ASCII digits, and
 * toPersianDigits formats the digits that are shown.
 */
package com.example.utils

/**
 * Holds no mutable state; the functions read only their arguments, the constant tables and, in
 * calculateCountdown, SimpleDate.now().
 */
object ComingSoonUtils {
    // Persian Months mapping (Farvardin-Esfand for calculation)
    private val PERSIAN_MONTHS = mapOf(
        "فروردین" to 1,
        "اردیبهشت" to 2,
        "خرداد" to 3,
        "تیر" to 4,
        "مرداد" to 5,
        "شهریور" to 6,
        "مهر" to 7,
        "آبان" to 8,
        "آذر" to 9,
        "دی" to 10,
        "بهمن" to 11,
        "اسفند" to 12
    )

    /**
     * Indexed by month number minus one to name months produced by the converters, so its order
     * must match the numbers in PERSIAN_MONTHS.
     */
    private val PERSIAN_MONTH_NAMES = arrayOf("فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند")

    // Seasons mapped to their starting dates
    private val PERSIAN_SEASONS = mapOf(
        "بهار" to Pair(1, 1),   // Spring starts Farvardin 1
        "تابستان" to Pair(4, 1), // Summer starts Tir 1
        "پاییز" to Pair(7, 1),  // Autumn starts Mehr 1
        "زمستان" to Pair(10, 1) // Winter starts Dey 1
    )

    // Gregorian Months mapping
    private val GREGORIAN_MONTHS = mapOf(
        "january" to 1, "jan" to 1, "ژانویه" to 1,
        "february" to 2, "feb" to 2, "فوریه" to 2,
        "march" to 3, "mar" to 3, "مارس" to 3, "مارچ" to 3,
        "april" to 4, "apr" to 4, "آوریل" to 4, "اپریل" to 4,
        "may" to 5, "مه" to 5, "می" to 5,
        "june" to 6, "jun" to 6, "ژوئن" to 6, "جون" to 6,
        "july" to 7, "jul" to 7, "ژوئیه" to 7, "جولای" to 7,
        "august" to 8, "aug" to 8, "اوت" to 8, "آگوست" to 8,
        "september" to 9, "sep" to 9, "سپتامبر" to 9,
        "october" to 10, "oct" to 10, "اکتبر" to 10,
        "november" to 11, "nov" to 11, "نوامبر" to 11,
        "december" to 12, "dec" to 12, "دسامبر" to 12
    )

    // Word to number mapping for day extraction
    private val WORD_TO_NUMBER = mapOf(
        "اول" to 1, "یکم" to 1, "یک" to 1,
        "دوم" to 2, "دو" to 2,
        "سوم" to 3, "سه" to 3,
        "چهارم" to 4, "چهار" to 4,
        "پنجم" to 5, "پنج" to 5,
        "ششم" to 6, "شش" to 6,
        "هفتم" to 7, "هفت" to 7,
        "هشتم" to 8, "هشت" to 8,
        "نهم" to 9, "نه" to 9,
        "دهم" to 10, "ده" to 10,
        "یازدهم" to 11,
        "دوازدهم" to 12,
        "سیزدهم" to 13,
        "چهاردهم" to 14,
        "پانزدهم" to 15,
        "شانزدهم" to 16,
        "هفدهم" to 17,
        "هجدهم" to 18,
        "نوزدهم" to 19,
        "بیستم" to 20,
        "بیست و یکم" to 21,
        "بیست و دوم" to 22,
        "بیست و سوم" to 23,
        "بیست و چهارم" to 24,
        "بیست و پنجم" to 25,
        "بیست و ششم" to 26,
        "بیست و هفتم" to 27,
        "بیست و هشتم" to 28,
        "بیست و نهم" to 29,
        "سی ام" to 30,
        "سی و یکم" to 31
    )

    /**
     * Maps Arabic-Indic (U+0660–U+0669) and Extended Arabic-Indic (U+06F0–U+06F9) digits to ASCII
     * by their offset from each block's zero. ASCII digits and all other characters pass through
     * unchanged, so '۱۴۰۳' becomes '1403'.
     */
    fun toEnglishDigits(input: String): String {
        val builder = StringBuilder()
        for (c in input) {
            when (c) {
                in '٠'..'٩' -> builder.append('0' + (c - '٠'))
                in '۰'..'۹' -> builder.append('0' + (c - '۰'))
                else -> builder.append(c)
            }
        }
        return builder.toString()
    }

    /**
     * Works in the reverse direction and only on ASCII digits: each '0'..'9' is replaced by the
     * Extended Arabic-Indic digit at the same index, so '1403' becomes '۱۴۰۳'.
     */
    fun toPersianDigits(input: String): String {
        val persianDigits = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')
        val builder = StringBuilder()
        for (c in input) {
            if (c in '0'..'9') {
                builder.append(persianDigits[c - '0'])
            } else {
                builder.append(c)
            }
        }
        return builder.toString()
    }

    /**
     * Counts days from a shared epoch: Jalali years in 33-year cycles of 12053 days and months by
     * jdm. The total is split into Gregorian 400-year (146097), century (36524) and 4-year (1461)
     * blocks while tracking whether the final year is leap. Traced: 1403/1/1 gives gy 424 and day
     * number 154942, which reduces to 2024 with 79 days left. Those 79 days cover 31 for January
     * and 29 for leap February, so the result is 2024-03-20.
     */
    fun jalaliToGregorian(jy: Int, jm: Int, jd: Int): SimpleDate {
        val gdm = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        val jdm = intArrayOf(31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29)
        var gy = jy - 979
        val gm = jm - 1
        val gd = jd - 1

        // Adds 365 days per elapsed year, 8 leap days per full 33-year cycle and the leap days
        // inside the partial cycle.
        var gDayNo = 365 * gy + (gy / 33) * 8 + ((gy % 33 + 3) / 4)
        for (i in 0 until gm) gDayNo += jdm[i]
        gDayNo += gd
        gDayNo += 79

        gy = 1600 + 400 * (gDayNo / 146097)
        gDayNo = gDayNo % 146097

        var leap = true
        // Past the first century of a 400-year block, century years lose their leap day. The
        // decrement and the later increment realign the count, and a day within the century year
        // itself leaves leap false.
        if (gDayNo >= 36525) {
            gDayNo--
            gy += 100 * (gDayNo / 36524)
            gDayNo = gDayNo % 36524

            if (gDayNo >= 365) gDayNo++ else leap = false
        }

        gy += 4 * (gDayNo / 1461)
        gDayNo = gDayNo % 1461

        // Past the first 366 days of a 4-year block, the date lies in one of the three common
        // years.
        if (gDayNo >= 366) {
            leap = false
            gDayNo--
            gy += gDayNo / 365
            gDayNo = gDayNo % 365
        }

        // Subtracts month lengths, with February lengthened in leap years, until the remainder
        // fits inside a month.
        var gMonthIndex = 0
        for (i in 0..11) {
            var d = gdm[i]
            if (i == 1 && leap) d++
            if (gDayNo >= d) {
                gDayNo -= d
                gMonthIndex++
            } else break
        }

        // The clamps only bound the values to 1..12 and 1..31 before calling SimpleDate.of.
        val finalGm = (gMonthIndex + 1).coerceIn(1, 12)
        val finalGd = (gDayNo + 1).coerceIn(1, 31)

        return SimpleDate.of(gy, finalGm, finalGd)
    }

    /**
     * Counts days from 1600 including Gregorian leap days, shifts by 79 onto the Jalali count,
     * then splits into 33-year cycles and 4-year blocks. Traced: 2024-03-20 gives 154942, then
     * 154863 after the shift, which is exactly 12 cycles plus 7 blocks. The year is therefore 979
     * + 396 + 28 = 1403 with no days left, returning (1403, 1, 1).
     */
    fun gregorianToJalali(gy: Int, gm: Int, gd: Int): Triple<Int, Int, Int> {
        val gdm = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        val jdm = intArrayOf(31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29)
        
        val gdIndex = gd - 1
        val gmIndex = gm - 1
        
        // Adds leap days before this year: one per fourth year, minus skipped centuries, plus
        // every fourth century.
        var gDayNo = 365 * (gy - 1600) + ((gy - 1597) / 4) - ((gy - 1501) / 100) + ((gy - 1201) / 400)
        
        for (i in 0 until gmIndex) gDayNo += gdm[i]
        // The 29th of February counts only when the date is in March or later.
        if (gmIndex > 1 && ((gy % 4 == 0 && gy % 100 != 0) || (gy % 400 == 0))) {
            gDayNo++ // leap year
        }
        gDayNo += gdIndex
        
        val jDayNo = gDayNo - 79
        val jNp = jDayNo / 12053
        val jDayInCycle = jDayNo % 12053
        
        var jy = 979 + 33 * jNp + 4 * (jDayInCycle / 1461)
        val jDayInBlock = jDayInCycle % 1461
        
        // The first year of each 4-year block has 366 days; after removing that extra day, later
        // days split into 365-day years.
        val rem = if (jDayInBlock >= 366) {
            jy += (jDayInBlock - 1) / 365
            (jDayInBlock - 1) % 365
        } else {
            jDayInBlock
        }
        
        // Falls through to the last month (Esfand) when no earlier month contains the day
        var jm = 11
        var daysLeft = rem
        // Only the first 11 months are tested, so any remainder after them is a day of the last
        // month.
        for (i in 0..10) {
            val d = jdm[i]
            if (daysLeft < d) {
                jm = i
                break
            } else {
                daysLeft -= d
            }
        }
        val finalJm = jm + 1
        val finalJd = daysLeft + 1
        return Triple(jy, finalJm, finalJd)
    }

    /**
     * Keeps the first step that sets targetDate, so a relative day count outranks a month name and
     * a Jalali month outranks any Gregorian form in the same text. Missing years are inferred from
     * today's Jalali date in the Jalali steps and from today's Gregorian date in the Gregorian
     * steps.
     */
    fun calculateCountdown(notificationText: String, defaultYear: String = ""): CountdownInfo {
        val text = notificationText.trim()
        // Digit patterns run on normalizedText. Whole-word checks for Persian months and seasons
        // use the trimmed original, which differs only in its digits.
        val normalizedText = toEnglishDigits(text)
        val now = SimpleDate.now()
        
        // A named Jalali date earlier than this one is pushed into next year by the steps below.
        val (cY, cM, cD) = gregorianToJalali(now.year, now.monthValue, now.dayOfMonth)
        var targetYear = cY
        var targetMonth = cM
        var targetDay = cD
        
        // Handle empty text
        if (text.isBlank()) {
            // The raw notification is empty here, while the next early return keeps the text.
            return CountdownInfo(null, "", "نامعلوم", "تاریخ پخش نامعلوم", false, false, "")
        }

        // Clean up common keywords like "به زودی", "تیزر اضافه شد"
        val cleanText = text.replace("به زودی", "")
            .replace("به‌زودی", "")
            .replace("بزودی", "")
            .replace("تیزر اضافه شد", "")
            .replace("تیزر", "")
            .replace(Regex("[.\\s،:!\\\\/_-]+"), "")
            .trim()
            
        // cleanText only decides this early return, which fires when the note held nothing but
        // stock phrases, separators and punctuation. Later steps still parse text and
        // normalizedText.
        if (cleanText.isEmpty()) {
            return CountdownInfo(null, "", "نامعلوم", "تاریخ پخش نامعلوم", false, false, text)
        }

        var targetDate: SimpleDate? = null
        var formattedDate = ""

        // 1. relative days parsing (e.g. "74 روز دیگر" or "74 روز مانده تا")
        val relDaysRegex = Regex("(\\d+)\\s*روز\\s*(?:دیگر|مانده|تا)")
        // A number too large for a Long gives null and skips this step. A match such as 74 days
        // moves the target 74 days past today and formats its Jalali date.
        val relDaysMatchedValue = relDaysRegex.find(normalizedText)?.groupValues?.get(1)?.toLongOrNull()
        if (relDaysMatchedValue != null) {
            targetDate = now.plusDays(relDaysMatchedValue)
            val (tY, tM, tD) = gregorianToJalali(targetDate.year, targetDate.monthValue, targetDate.dayOfMonth)
            // getOrNull turns an unexpected month number into an empty name instead of an
            // exception.
            val monthName = PERSIAN_MONTH_NAMES.getOrNull(tM - 1) ?: ""
            formattedDate = toPersianDigits("${tD} ${monthName} ${tY}")
        }

        // 2. Parse Persian Months
        if (targetDate == null) {
            var matchedMonthPairKey: String? = null
            var matchedMonthVal: Int? = null
            
            // The first month in table order found as a whole word wins; the lookarounds stop a
            // name from matching inside a longer word.
            for ((key, value) in PERSIAN_MONTHS) {
                val escapedKey = Regex.escape(key)
                val keyRegex = Regex("(?<!\\p{L})$escapedKey(?!\\p{L})")
                if (keyRegex.containsMatchIn(text)) {
                    matchedMonthPairKey = key
                    matchedMonthVal = value
                    break
                }
            }
            
            if (matchedMonthPairKey != null) {
                val key = matchedMonthPairKey
                val month = matchedMonthVal!!
                val escapedKey = Regex.escape(key)
                
                // check format like "11فروردین1405"
                val formatWithYearRegex = Regex("(\\d{1,2}|(?<!\\p{L})(?:اول|${WORD_TO_NUMBER.keys.filter { it.endsWith("م") }.joinToString("|")}))\\s*$escapedKey(?!\\p{L})(?:\\s*(\\d{4}))?")
                val matchWithYear = formatWithYearRegex.find(normalizedText)
                
                var day = 1
                var year = targetYear
                
                if (matchWithYear != null) {
                    val rawDay = matchWithYear.groupValues[1]
                    // Digits parse directly; otherwise the ordinal word is looked up, and if both
                    // fail the day is 1.
                    day = toEnglishDigits(rawDay).toIntOrNull() ?: WORD_TO_NUMBER[rawDay] ?: 1
                    
                    val rawYear = matchWithYear.groupValues.getOrNull(2)
                    if (rawYear != null && rawYear.isNotBlank()) {
                        year = toEnglishDigits(rawYear).toIntOrNull() ?: targetYear
                    } else {
                        // With no year given, a date before today rolls into next year. With today
                        // at 1403/7/10, day 5 of month 7 becomes 1404, while day 15 stays in 1403.
                        if (month < targetMonth || (month == targetMonth && day < targetDay)) {
                            year = targetYear + 1
                        } else {
                            year = targetYear
                        }
                    }
                } else {
                    // Handles a day written after the month. The lookahead rejects a following
                    // letter or digit, so in 'month 1405' neither 14 nor 1 is taken as a day.
                    val formatWithoutYearRegex = Regex("(?<!\\p{L})$escapedKey\\s*(\\d{1,2})(?![\\p{L}\\d])")
                    val monthMatch = formatWithoutYearRegex.find(normalizedText)
                    if (monthMatch != null) {
                        day = toEnglishDigits(monthMatch.groupValues[1]).toIntOrNull() ?: 1
                        if (month < targetMonth || (month == targetMonth && day < targetDay)) {
                            year = targetYear + 1
                        } else {
                            year = targetYear
                        }
                    } else {
                        // A year right after the month name is kept. With only a month name, the current
                        // month stays in this year with day 1, which can already be past and will then
                        // show as released.
                        val yearOnly = Regex("(?<!\\p{L})$escapedKey\\s*(\\d{4})(?!\\d)").find(normalizedText)
                        if (yearOnly != null) {
                            year = yearOnly.groupValues[1].toInt()
                        } else if (month < targetMonth) {
                            year = targetYear + 1
                        }
                        day = 1
                    }
                }
                
                // Caps the day at the month lengths used here: 31 for months 1–6, 30 for 7–11 and
                // 29 for month 12, so day 31 of month 7 becomes 30.
                val maxDays = when {
                    month <= 6 -> 31
                    month <= 11 -> 30
                    else -> 29
                }
                val cDay = day.coerceIn(1, maxDays)
                // If conversion throws, targetDate stays null and the following steps may still
                // find a date.
                try {
                    targetDate = jalaliToGregorian(year, month, cDay)
                    formattedDate = toPersianDigits("$cDay $key $year")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // 3. Parse Seasons mapped to their starting dates
        if (targetDate == null) {
            var matchedSeasonKey: String? = null
            var matchedSeasonVal: Pair<Int, Int>? = null
            
            // The first season in table order found as a whole word is used.
            for ((key, value) in PERSIAN_SEASONS) {
                val escapedKey = Regex.escape(key)
                val keyRegex = Regex("(?<!\\p{L})$escapedKey(?!\\p{L})")
                if (keyRegex.containsMatchIn(text)) {
                    matchedSeasonKey = key
                    matchedSeasonVal = value
                    break
                }
            }
            if (matchedSeasonKey != null) {
                val key = matchedSeasonKey
                val seasonStart = matchedSeasonVal!!
                val escapedKey = Regex.escape(key)
                // A four-digit year is read only when it directly follows the season name.
                val yearMatch = Regex("(?<!\\p{L})$escapedKey(?!\\p{L})(?:\\s*(\\d{4}))?").find(normalizedText)
                
                val rawYear = yearMatch?.groupValues?.getOrNull(1)
                if (rawYear != null && rawYear.isNotBlank()) {
                    targetYear = toEnglishDigits(rawYear).toIntOrNull() ?: targetYear
                } else {
                    // A season that starts in an earlier month moves to next year. In month 8,
                    // spring becomes month 1, day 1 of next year, while the current season's own
                    // start month stays in this year.
                    if (seasonStart.first < targetMonth) {
                        targetYear += 1
                    }
                }
                try {
                    // targetYear is changed in place, but no later step reads it.
                    targetDate = jalaliToGregorian(targetYear, seasonStart.first, seasonStart.second)
                    formattedDate = toPersianDigits("$key $targetYear")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // 4. Standard Gregorian ISO formats (e.g. "2026-06-17", "2026/06/17", "2026.06.17")
        if (targetDate == null) {
            // Accepts only years 2020–2029 and months and days with or without a leading zero.
            // Each separator is independently '-', '/' or '.'.
            val isoRegex = Regex("\\b(202[0-9])[-/.](0?[1-9]|1[0-2])[-/.](0?[1-9]|[12][0-9]|3[01])\\b")
            val isoMatch = isoRegex.find(normalizedText)
            if (isoMatch != null) {
                val y = isoMatch.groupValues[1].toInt()
                val m = isoMatch.groupValues[2].toInt()
                val d = isoMatch.groupValues[3].toInt()
                try {
                    targetDate = SimpleDate.of(y, m, d)
                    // ISO dates are shown in Jalali form, like every other result.
                    val (jY, jM, jD) = gregorianToJalali(y, m, d)
                    val monthName = PERSIAN_MONTH_NAMES.getOrNull(jM - 1) ?: ""
                    formattedDate = toPersianDigits("$jD ${monthName} $jY")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // 5. Parse Gregorian Months
        if (targetDate == null) {
            // Lowercasing lets English names in any case match the lowercase keys.
            val normalizedTextLower = normalizedText.lowercase()
            
            var matchedGregorianPairKey: String? = null
            var matchedGregorianPairValue: Int? = null
            
            for ((key, value) in GREGORIAN_MONTHS) {
                // "می" is also the verb prefix, so it counts as May only next to a number
                if (key == "می" && !Regex("\\d\\s*می(?!\\p{L})|(?<!\\p{L})می\\s*\\d").containsMatchIn(normalizedText)) continue
                val escapedKey = Regex.escape(key)
                val keyRegex = Regex("(?<!\\p{L})$escapedKey(?!\\p{L})", RegexOption.IGNORE_CASE)
                if (keyRegex.containsMatchIn(normalizedTextLower) || keyRegex.containsMatchIn(text.lowercase())) {
                    matchedGregorianPairKey = key
                    matchedGregorianPairValue = value
                    break
                }
            }
            
            if (matchedGregorianPairKey != null) {
                val key = matchedGregorianPairKey
                val value = matchedGregorianPairValue!!
                val escapedKey = Regex.escape(key)
                
                // Match day-month pattern: "24 سپتامبر 2026", "24 september", etc.
                val dayMonthYearRegex = Regex("(\\d{1,2})\\s*$escapedKey(?:\\s*(202[0-9]))?", RegexOption.IGNORE_CASE)
                val match = dayMonthYearRegex.find(normalizedTextLower)
                var targetGYear = now.year
                var day = 1
                
                if (match != null) {
                    val dayStr = match.groupValues[1]
                    day = dayStr.toIntOrNull() ?: 1
                    val yearStr = match.groupValues.getOrNull(2)
                    if (yearStr != null && yearStr.isNotBlank()) {
                        targetGYear = yearStr.toIntOrNull() ?: now.year
                    } else {
                        // Without a year, a date before today's Gregorian date rolls to next year;
                        // without a day, only the month is compared.
                        if (value < now.monthValue || (value == now.monthValue && day < now.dayOfMonth)) {
                            targetGYear = now.year + 1
                        }
                    }
                } else {
                    // Just standard month name matching without specific day (defaulting to 1st of that month)
                    if (value < now.monthValue) {
                        targetGYear = now.year + 1
                    }
                }
                
                try {
                    // Days are capped at the month's length. For example, "31 june" targets June 30.
                    val gDay = day.coerceIn(1, java.util.GregorianCalendar(targetGYear, value - 1, 1).getActualMaximum(java.util.Calendar.DAY_OF_MONTH))
                    targetDate = SimpleDate.of(targetGYear, value, gDay)
                    val (jY, jM, jD) = gregorianToJalali(targetGYear, value, gDay)
                    val monthName = PERSIAN_MONTH_NAMES.getOrNull(jM - 1) ?: ""
                    formattedDate = toPersianDigits("$jD ${monthName} $jY")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Compile and compute final countdown info
        targetDate?.let { td ->
            val daysDiff = now.daysBetween(td)
            // daysDiff is read as days from today to the target: above 1 gives a countdown, 1
            // gives tomorrow, 0 gives today and any negative value gives released. The return
            // inside let leaves the function, so the fallback below runs only when no step set
            // targetDate.
            return when {
                daysDiff > 1 -> {
                    // The badge and status repeat daysDiff in Persian digits, so 74 is shown as
                    // ۷۴.
                    CountdownInfo(
                        daysRemaining = daysDiff,
                        targetDateDisplay = formattedDate,
                        badgeText = "${toPersianDigits(daysDiff.toString())} روز تا پخش",
                        statusText = "${toPersianDigits(daysDiff.toString())} روز مانده تا شروع پخش ($formattedDate)",
                        isReleased = false,
                        isToday = false,
                        rawNotification = text
                    )
                }
                daysDiff == 1L -> {
                    CountdownInfo(
                        daysRemaining = 1,
                        targetDateDisplay = formattedDate,
                        badgeText = "فردا پخش می‌شود",
                        statusText = "فردا شروع پخش ($formattedDate)",
                        isReleased = false,
                        isToday = false,
                        rawNotification = text
                    )
                }
                daysDiff == 0L -> {
                    CountdownInfo(
                        daysRemaining = 0,
                        targetDateDisplay = formattedDate,
                        badgeText = "پخش از امروز",
                        statusText = "امروز پخش می‌شود! ($formattedDate)",
                        isReleased = false,
                        isToday = true,
                        rawNotification = text
                    )
                }
                else -> {
                    // A past target keeps its negative daysRemaining rather than being reset to
                    // zero.
                    CountdownInfo(
                        daysRemaining = daysDiff,
                        targetDateDisplay = formattedDate,
                        badgeText = "پخش شده",
                        statusText = "هم‌اکنون در حال پخش",
                        isReleased = true,
                        isToday = false,
                        rawNotification = text
                    )
                }
            }
        }

        // Fallback when no target date could be parsed
        return CountdownInfo(
            daysRemaining = null,
            targetDateDisplay = "",
            badgeText = "نامعلوم",
            statusText = "تاریخ پخش نامعلوم",
            isReleased = false,
            isToday = false,
            rawNotification = text
        )
    }
}
