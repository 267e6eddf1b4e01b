// Stand-in for the Android host's launcher: starts the app as Android would (FrameworksApplication,
// then MainActivity) under Robolectric, with the ranking server stand-in running and the app pointed
// at it, lets the screen's loads finish and saves the screen as a PNG whose path it prints.
// Run by the README's start command (mvn test -Dtest=AppLauncher); not part of the test suite.
package com.xk.flash.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.xk.flash.framework.utils.SharedPreferenceUtils
import com.xk.flash.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xxhdpi")
class AppLauncher {
    @Test
    fun start() {
        val server = RankingServer.start(0)
        SharedPreferenceUtils.setString("server_url", server.url())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("screen", "target/screen.png")).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $file")
        server.stop()
    }
}
