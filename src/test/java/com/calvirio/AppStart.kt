package com.calvirio

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): launches the app from its launcher activity with the backend replacement
 * running, prints the texts on the screen and writes target/screens/start.png. Not a test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        println("Backend replacement at https://${AppRun.backend.host()}")
        val activity = AppRun.launchApp()
        AppRun.idle(3000)
        println("Screen: ${activity.javaClass.simpleName}")
        AppRun.texts(activity).forEach { println("  | $it") }
        runCatching {
            val root = activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File("target/screens/start.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        }.onFailure { println("No screenshot on this machine: $it") }
    }
}
