/*
 * Covers the explore tab: QR overlays that save the picture they show to the gallery, app links
 * that open an installed app or toast an install prompt, and links to a web article and the
 * privacy screen. Each test gets a new instance, and its field initializer starts MainActivity and
 * taps btn_explode, so every test begins on that tab. The top-level gallery() lists saved pictures
 * sorted by name, and SmallScreensTest uses it as well.
 */
package com.xk.flash.main

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.view.View
import android.widget.ImageView
import com.xk.flash.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Saved pictures, in the gallery folder the app names. */
fun gallery(): List<File> =
    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles().orEmpty().sortedBy { it.name }

@RunWith(RobolectricTestRunner::class)
class ExplodeFragmentTest {
    /**
     * tap() idles after clicking, so the fragment switch has finished before any test body runs.
     */
    private val a = startMain().also { it.findViewById<View>(R.id.btn_explode).tap() }
    private fun tap(id: Int) = a.findViewById<View>(id).tap()
    private fun started() = shadowOf(a).nextStartedActivity

    /**
     * Registers an activity in the shadow package manager with a VIEW filter for the scheme, so an
     * intent using that scheme resolves to the package.
     */
    private fun install(pkg: String, scheme: String) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val c = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(c)
        pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
    }

    @Test
    fun qrOverlaysShowSaveTheShownCodeAndHideOnTap() {
        a.findViewById<View>(R.id.iv_shop).performClick()
        a.findViewById<View>(R.id.cover_view).performClick() // ignored while the slide runs
        // The default 300 ms idle lets the slide-in finish before the overlay is checked.
        idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.container_qr_code).visibility)
        assertEquals(R.drawable.qr_code_shop, shadowOf(a.findViewById<ImageView>(R.id.iv_qr_code).drawable).createdFromResId)
        tap(R.id.btn_qr_code)
        assertEquals("已保存到系统相册", ShadowToast.getTextOfLatestToast())
        // Tapping the cover once the slide has finished hides the overlay.
        tap(R.id.cover_view)
        assertEquals(View.GONE, a.findViewById<View>(R.id.cover_view).visibility)

        tap(R.id.iv_chat)
        assertEquals(R.drawable.qr_code_lihai, shadowOf(a.findViewById<ImageView>(R.id.iv_qr_code).drawable).createdFromResId)
        tap(R.id.btn_qr_code)
        val saved = gallery()
        // Two saves write two files, both handed to the media scanner, and their bytes differ, so
        // each save writes the drawable shown at that moment.
        assertEquals(2, saved.size)
        assertEquals(saved.map { it.path }.toSet(), ShadowMediaScannerConnection.getSavedPaths())
        assertNotEquals(saved[0].readBytes().toList(), saved[1].readBytes().toList())
    }

    @Test
    fun appLinksOpenTheInstalledAppOrAskToInstallIt() {
        // With nothing installed, each link toasts an install prompt that names its app and starts
        // no activity.
        for ((id, name) in listOf(R.id.explode_bilibili to "B站", R.id.iv_tb to "淘宝", R.id.iv_tictok to "抖音")) {
            tap(id)
            assertEquals("请安装${name}客户端", ShadowToast.getTextOfLatestToast())
            assertNull(started())
        }
        // Once a package handles its link's scheme, tapping the link starts an intent aimed at
        // that package.
        install("tv.danmaku.bili", "bilibili")
        install("com.taobao.taobao", "https")
        install("com.ss.android.ugc.aweme.lite", "snssdk2329")
        for ((id, pkg) in listOf(R.id.explode_bilibili to "tv.danmaku.bili", R.id.iv_tb to "com.taobao.taobao", R.id.iv_tictok to "com.ss.android.ugc.aweme.lite")) {
            tap(id)
            assertEquals(pkg, started().`package`)
        }
        // With a second package installed for the third link, the link opens that package instead
        // of the one installed earlier.
        install("com.ss.android.ugc.aweme", "snssdk1128")
        tap(R.id.iv_tictok)
        assertEquals("com.ss.android.ugc.aweme", started().`package`)
    }

    @Test
    fun articleOpensTheBrowserAndPrivacyItsPage() {
        // The article opens with ACTION_VIEW and no package, so any app that handles web links can
        // show it.
        tap(R.id.explode_flash)
        val web = started()
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://www.dxomark.cn/flicker-the-display-affliction/", web.dataString)
        assertNull(web.`package`)
        tap(R.id.iv_privacy)
        assertEquals(PrivacyActivity::class.java.name, started().component!!.className)
    }
}
