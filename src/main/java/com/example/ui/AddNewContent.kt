package com.example.ui

import com.example.data.ContentEntity
import com.example.data.EpisodeEntity
import com.example.data.OSTPartEntity
import com.example.utils.LinkParser

/**
 * ثبت کامل سریال یا فیلم جدید + قسمت‌های ابتدایی + پارت‌های OST
 */
suspend fun AppViewModel.addNewContent(
    title: String,
    englishTitle: String,
    synopsis: String,
    posterPath: String,
    actors: String,
    genres: String,
    contentType: String,
    year: String,
    rating: Float,
    freeEpisodesCount: Int,
    status: String,
    lastUpdatedEpisode: String,
    lastSubtitleEpisode: String,
    ostZipUrl: String,
    episodes: List<EpisodeEntity>,
    rawDownloadLinks: String,
    ostParts: List<OSTPartEntity>,
    rawOstLinks: String
) {
    // 1. ثبت اطلاعات کلی و اصلی سریال/فیلم در دیتابیس
    val resolvedPoster = if (posterPath.isBlank()) {
        // An empty poster path falls back to a fixed resource name chosen by type; only "MOVIE"
        // gets the romance one.
        if (contentType == "MOVIE") "img_poster_k_romance" else "img_poster_k_thriller"
    } else {
        posterPath
    }

    val newContent = ContentEntity(
        title = title,
        englishTitle = englishTitle,
        synopsis = synopsis,
        posterPath = resolvedPoster,
        backdropPath = "img_hero_banner",
        actors = actors,
        genres = genres,
        contentType = contentType,
        year = year,
        rating = rating,
        freeEpisodesCount = freeEpisodesCount,
        status = status,
        lastUpdatedEpisode = lastUpdatedEpisode,
        lastSubtitleEpisode = lastSubtitleEpisode,
        ostZipUrl = ostZipUrl
    )
    // The returned row id is the parent key for every episode and OST part below, so the content
    // must be inserted first.
    val contentId = repository.insertContent(newContent).toInt()

    // 2. ذخیره قسمت‌هایی که به صورت لیست دستی مشخص شده اند
    for (ep in episodes) {
        // Manual episodes are re-pointed at the new content, whatever contentId they carried.
        repository.insertEpisode(ep.copy(contentId = contentId))
    }

    // 3. پردازش لینک‌های دانلود خام و ثبت قسمت‌های استخراج شده
    if (rawDownloadLinks.isNotBlank()) {
        // Parsed episodes already get contentId from the parser, so they are inserted as returned.
        val parsedEpisodes = LinkParser.parseEpisodeLinks(contentId, rawDownloadLinks)
        for (ep in parsedEpisodes) {
            repository.insertEpisode(ep)
        }
    }

    // اگر محتوا "فیلم" باشد و هیچ قسمتی ثبت نشده باشد، قسمت ۱ فیلم را به زور برای اجرا ایجاد کن
    if (contentType == "MOVIE" && (episodes.isEmpty() && rawDownloadLinks.isBlank())) {
        // Raw links that parse to nothing still skip this default, because only a blank string
        // counts.
        val defaultMovieEp = EpisodeEntity(
            contentId = contentId,
            episodeNumber = 1,
            title = "فیلم کامل $title",
            url480p = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerBlazes.mp4",
            url720p = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerEscapes.mp4",
            url1080p = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/Sintel.mp4"
        )
        repository.insertEpisode(defaultMovieEp)
    }

    // 4. ثبت پارت‌های OST
    for (part in ostParts) {
        // OST parts are re-pointed the same way as manual episodes.
        repository.insertOstPart(part.copy(contentId = contentId))
    }

    // 5. پردازش لینک‌های خام OST Part
    if (rawOstLinks.isNotBlank()) {
        val parsedOstParts = LinkParser.parseOstLinks(contentId, rawOstLinks)
        for (part in parsedOstParts) {
            repository.insertOstPart(part)
        }
    }
}
