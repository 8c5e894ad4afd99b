package com.ralnomex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.ralnomex.stubs.StandInServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not one of the tests (surefire's default names leave it out): starts the app as its host would,
 * with the stand-in server running, and writes the screen to target/screen.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test fun start() {
        val server = StandInServer.start(0, File("target/site").apply { mkdirs() })
        System.setProperty("ralnomex.server", "http://127.0.0.1:${server.address.port}")
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        shadowOf(Looper.getMainLooper()).idle()
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop(0)
        println("screen: ${File("target/screen.png").absolutePath}")
    }
}
