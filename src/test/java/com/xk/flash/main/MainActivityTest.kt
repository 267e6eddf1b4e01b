/*
 * Tests MainActivity's privacy prompt, bottom tabs, back-to-exit rule and launch buttons. It also
 * defines top-level helpers shared by the package's other tests: idle moves the paused main looper
 * forward, startMain points the app at TestServer before building MainActivity, and tap clicks and
 * then idles so that posted work and short animations finish.
 */
package com.xk.flash.main

import android.content.Context
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import com.xk.flash.R
import com.xk.flash.TestServer
import com.xk.flash.camera.activity.CaptureActivity
import com.xk.flash.camera.activity.InfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Moves the main looper's clock forward by ms and runs every task due within that time; 300 ms
 * covers the animations these tests wait on.
 */
fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun startMain(): MainActivity {
    TestServer.pointAppAtIt()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun View.tap() { performClick(); idle() }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun tipShown(a: MainActivity) = a.findViewById<View>(R.id.tip_view).visibility == View.VISIBLE

    @Test
    fun privacyPromptCancelClosesAndAgreeSlidesAway() {
        // Cancelling the prompt finishes the activity.
        val refused = startMain()
        refused.findViewById<View>(R.id.btn_cancel).tap()
        assertTrue(refused.isFinishing)

        // Refusing stores nothing, so the next start shows the prompt again.
        val first = startMain()
        assertTrue(tipShown(first))
        first.findViewById<View>(R.id.btn_confirm).tap()
        assertFalse(tipShown(first))
    }

    @Test
    fun tabsSwitchFragmentsMarkTheActiveIconAndVibrate() {
        val a = startMain()
        fun icons() = listOf(R.id.iv_main, R.id.iv_explode).map { shadowOf(a.findViewById<ImageView>(it).drawable).createdFromResId }
        // Switching tabs hides MainFragment instead of removing it, so both fragments stay in the
        // manager.
        a.findViewById<View>(R.id.btn_explode).tap()
        val fragments = a.supportFragmentManager.fragments
        val main = fragments.single { it is MainFragment }
        val explode = fragments.single { it is ExplodeFragment }
        assertTrue(main.isHidden && explode.isVisible)
        assertEquals(listOf(R.drawable.ic_main, R.drawable.ic_explode_active), icons())
        val vibrator = shadowOf(a.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // A tab switch vibrates for 10 ms.
        assertEquals(10L, vibrator.milliseconds)

        a.findViewById<View>(R.id.btn_main).tap()
        assertTrue(main.isVisible && explode.isHidden)
        assertEquals(listOf(R.drawable.ic_main_active, R.drawable.ic_explode), icons())
    }

    @Test
    fun secondBackWithinTwoSecondsExits() {
        val a = startMain()
        // The first back press only toasts the exit hint and starts the timing window.
        a.onBackPressed()
        assertEquals("再次返回退出app", ShadowToast.getTextOfLatestToast())
        // After 2000 ms the window has passed, so the next press shows another toast and does not
        // finish.
        idle(2000)
        val shown = ShadowToast.shownToastCount()
        a.onBackPressed()
        assertEquals(shown + 1, ShadowToast.shownToastCount())
        assertFalse(a.isFinishing)
        // 1900 ms after that press is still inside the window, so this press finishes the
        // activity.
        idle(1900)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun recordButtonAndPlayOpenTheirScreens() {
        val a = startMain()
        a.findViewById<View>(R.id.btn_start_record).tap()
        assertEquals(CaptureActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<View>(R.id.main_play).tap()
        assertEquals(InfoActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
