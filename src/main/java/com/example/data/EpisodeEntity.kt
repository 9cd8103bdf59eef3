package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONArray

@Entity(tableName = "episodes")
data class EpisodeEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val contentId: Int,
    val episodeNumber: Int,
    val title: String,
    val url480p: String,
    val url720p: String,
    val url1080p: String,
    val duration: String = "60 دقیقه",
    val subtitleUrl: String = "" // A single URL, URLs separated by "|||", or a JSON array of URLs
) {
    /**
     * Entries are trimmed, blanks dropped and duplicates removed; for example, " a ||| b ||| a "
     * gives [a, b].
     */
    fun getAllSubtitleUrls(): List<String> {
        val cleaned = subtitleUrl.trim()
        if (cleaned.isBlank()) return emptyList()
        if (cleaned.startsWith("[") && cleaned.endsWith("]")) {
            return try {
                val array = JSONArray(cleaned)
                val list = mutableListOf<String>()
                for (i in 0 until array.length()) {
                    val s = array.optString(i, "").trim()
                    if (s.isNotBlank() && !list.contains(s)) {
                        list.add(s)
                    }
                }
                list
            } catch (e: Exception) {
                // Text that looks like an array but fails to parse is returned whole as a single
                // entry.
                listOf(cleaned)
            }
        }
        return if (cleaned.contains("|||")) {
            cleaned.split("|||").map { it.trim() }.filter { it.isNotBlank() }.distinct()
        } else {
            listOf(cleaned)
        }
    }

    /**
     * True when any URL isn't classed as English, so a mixed list is both Persian and English. An
     * empty list gives false.
     */
    fun hasPersianSubtitle(): Boolean {
        val urls = getAllSubtitleUrls()
        if (urls.isEmpty()) return false
        return urls.any { !isEnglishSubtitleUrl(it) }
    }

    fun isOnlyEnglishSubtitle(): Boolean {
        val urls = getAllSubtitleUrls()
        if (urls.isEmpty()) return false
        return urls.all { isEnglishSubtitleUrl(it) }
    }

    fun hasEnglishSubtitle(): Boolean {
        val urls = getAllSubtitleUrls()
        if (urls.isEmpty()) return false
        return urls.any { isEnglishSubtitleUrl(it) }
    }

    /**
     * For example, 20503 lies outside 1..1500 but is at least 1000, so (20503 % 100000) / 100 =
     * 205. Values from 1000 to 1500 return unchanged because the first check wins.
     */
    fun getParsedEpisodeNumber(): Int {
        if (episodeNumber in 1..1500) return episodeNumber
        
        if (episodeNumber >= 1000) {
            val extracted = (episodeNumber % 100000) / 100
            if (extracted > 0) return extracted
        }
        
        val match = Regex("(?:قسمت|Episode|EP|E)\\s*([0-9]+)", RegexOption.IGNORE_CASE).find(title)
        val fromTitle = match?.groupValues?.get(1)?.toIntOrNull()
        if (fromTitle != null && fromTitle > 0) return fromTitle
        
        // Reached for 0, negatives, or numbers whose hundreds part is 0 when the title has no
        // number. For example, -5 % 100 is -5, so the result falls to 1.
        val fromSimpleMod = episodeNumber % 100
        if (fromSimpleMod > 0) return fromSimpleMod
        
        return 1
    }
}
