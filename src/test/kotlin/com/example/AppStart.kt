package com.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The start command (README): plays the host's part. Runs MainApplication and MainActivity under Robolectric with
 * native graphics, lets the first screen settle, writes target/start/screen.png (its windows: the activity and any
 * dialog over it) and prints the texts on the screen.
 * Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        println("[start] application: ${org.robolectric.RuntimeEnvironment.getApplication().javaClass.name}")
        val activityClass = try {
            @Suppress("UNCHECKED_CAST")
            Class.forName("com.example.MainActivity") as Class<out Activity>
        } catch (e: ClassNotFoundException) {
            println("[start] MainActivity is not in the build yet (README: out of the build); only the application ran")
            return
        }
        val activity = Robolectric.buildActivity(activityClass).setup().get()
        repeat(Integer.getInteger("start.settleSeconds", 8) * 5) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(200)
        }
        compose.waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Every window of the app (the activity's, then any dialog over it, dimmed behind and placed by its gravity)
        (Shadow.extract(activity.windowManager) as ShadowWindowManagerImpl).views.forEach { window ->
            val params = window.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            val at = Rect()
            Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, bitmap.width, bitmap.height), params.x, params.y, at)
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        val out = File(System.getProperty("start.dir", "target/start"), "screen.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] screen ${bitmap.width}x${bitmap.height} -> $out")
        val hasText = SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }
        compose.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            println("[start] text: " + node.config[SemanticsProperties.Text].joinToString(" "))
        }
    }
}
