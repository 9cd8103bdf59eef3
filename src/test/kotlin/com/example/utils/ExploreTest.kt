package com.example.utils

import android.app.Application
import com.example.api.RetrofitClient
import okhttp3.Request
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExploreTest {
    @Test
    fun explore() {
        for (slug in listOf("moon-garden", "the-last-letter", "river-of-stars")) {
        val req = Request.Builder().url("https://prmz.ir/wp-json/wp/v2/posts?slug=$slug&_embed=1").build()
        val post = RetrofitClient.okHttpClient.newCall(req).execute().use { JSONArray(it.body!!.string()).getJSONObject(0) }
        val p = PrmzParser.parsePostJson(post, 0, true)!!
        println("CONTENT " + p.content.title + " | " + p.content.status + " | " + p.content.contentType + " | " + p.content.freeEpisodesCount)
        p.subtitleLinks.forEach { println("SUB " + it) }
        LinkParser.parseEpisodeLinks(p.content.id, p.episodeLinks.joinToString("\n"), p.subtitleLinks).forEach { println("EPE " + it.episodeNumber + " " + it.title + " SUBS " + it.subtitleUrl + " Q " + it.url1080p.split(";;").map { s -> s.substringBefore("|") }) }
        }
    }
}
