/*
 * Runs the capture flow from camera to stored result, with FakeCamera's shadow classes supplying
 * the session and frames, and calls the native algorithm through XkFlashJNI, which XkRunner loads
 * outside the sandbox. photo() paints JPEGs whose bright box carries horizontal bands; the band
 * period sets the measured frequency, and a box with no bands or no box at all drives the error
 * paths. Order matters throughout: FakeCamera.install comes before the activity is built,
 * showPreview comes before shutter limits are read, and settle follows every action that works on
 * the camera threads.
 */
package com.xk.flash.camera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.xk.flash.R
import com.xk.flash.XkRunner
import com.xk.flash.camera.activity.CaptureActivity
import com.xk.flash.camera.activity.InfoActivity
import com.xk.flash.camera.activity.ResultActivity
import com.xk.flash.camera.model.XkResult
import com.xk.flash.camera.model.XkResultItem
import com.xk.flash.framework.utils.DBHelper
import com.xk.flash.framework.utils.KtxUtils
import com.xk.flash.stubs.FakeCamera
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(XkRunner::class)
@Config(shadows = [FakeCamera.Session::class, FakeCamera.Frame::class])
class CaptureJobTest {
    /**
     * Gives each test a fresh folder for photos and out.jpg, deleted when the test ends.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /** A w x h JPEG: a dark ground, and in the box a bright screen with horizontal bands of `period` px (none if 0). */
    private fun photo(period: Int, w: Int = 1200, h: Int = 1600, box: IntArray = intArrayOf(200, 200, 1000, 1400), ground: Int = 15): File {
        // Pixels are grey, written as v * 0x010101 so R = G = B. Example: with period 100, y = 25
        // gives 170 + 60·sin(π/2) = 230 and y = 75 gives 110, so the box swings between 110 and
        // 230. The box is left and top inclusive, right and bottom exclusive.
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) {
            val inBox = x >= box[0] && x < box[2] && y >= box[1] && y < box[3]
            val v = if (!inBox) ground else if (period == 0) 230 else (170 + 60 * sin(2 * PI * y / period)).toInt()
            img.setRGB(x, y, v * 0x010101)
        }
        // JPEG compression is lossy, so the algorithm sees values near these, not exactly these.
        return tmp.newFile().also { ImageIO.write(img, "jpg", it) }
    }

    @Test
    fun measureAScreenFromCaptureToResult() {
        val app = RuntimeEnvironment.getApplication()
        FakeCamera.install(app)
        // Building the activity after install lets it open the installed camera; tv_shutter_max
        // reads 10000 only once the preview is shown and the camera is open.
        val activity = Robolectric.buildActivity(CaptureActivity::class.java).setup().get()
        FakeCamera.showPreview(activity.findViewById(R.id.capture_texture_view))
        assertEquals("10000", activity.findViewById<TextView>(R.id.tv_shutter_max).text.toString())

        val confirm = activity.findViewById<View>(R.id.iv_create_confirm)
        // Confirming with an empty name only toasts the name prompt; spinner position 2 is what is
        // later saved as XkResult.Type.PAD.
        confirm.performClick()
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast())
        activity.findViewById<AppCompatSpinner>(R.id.spinner_create).setSelection(2)
        activity.findViewById<EditText>(R.id.et_create).setText("Pad A")
        confirm.performClick()
        activity.findViewById<View>(R.id.iv_info).performClick()
        assertEquals(InfoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val slots = activity.findViewById<ViewGroup>(R.id.image_container)
        // One slot choice: tap the slot, let the camera settle, pick a brightness tab and confirm,
        // then settle again before capturing.
        fun choose(slot: Int, brightnessTab: Int) {
            slots.getChildAt(slot).performClick()
            FakeCamera.settle()
            activity.findViewById<TabLayout>(R.id.num_tab).getTabAt(brightnessTab)!!.select()
            activity.findViewById<View>(R.id.iv_brightness_confirm).performClick()
            FakeCamera.settle()
        }
        fun capture(frame: File) {
            FakeCamera.frame = frame
            activity.findViewById<View>(R.id.btn_capture).performClick()
            FakeCamera.settle()
        }
        // Brightness tab 2 shows as the high label on slot 0 and as the high-brightness text on
        // the result row.
        choose(0, 2)
        // A progress of 2000 is stored as item.shutter 2000 and shown on the result row as 1/2000.
        activity.findViewById<SeekBar>(R.id.seek_bar).progress = 2000
        capture(photo(100))
        var state = activity.captureViewModel.state.value!!
        val item = state.xkResult!!.list[0]!!
        // The measured frequency is about 96000 / period: 100 px bands give 960 Hz here, and 250
        // px give 384 Hz in the algorithm test.
        assertEquals(960.0, item.freq, 10.0)
        assertEquals(2000, item.shutter)
        assertTrue(item.svm > 0)
        assertTrue(item.inputUrl.startsWith(app.getExternalFilesDir(Environment.DIRECTORY_DCIM)!!.path))
        assertTrue(File(item.inputUrl).length() > 0 && File(item.outputUrl).length() > 0)
        assertEquals("高", slots.getChildAt(0).findViewById<TextView>(R.id.tv_brightness).text.toString())
        // A successful capture moves selectIndex on to the next slot.
        assertEquals(1, state.selectIndex)

        // A photo without a screen toasts, and the slot stays without data (not the last result).
        choose(1, 1)
        // An even mid-grey frame with an empty box holds no screen, so the capture toasts and slot
        // 1 keeps no data instead of copying slot 0's result.
        capture(photo(0, box = intArrayOf(0, 0, 0, 0), ground = 128))
        assertEquals("未找到屏幕", ShadowToast.getTextOfLatestToast())
        state = activity.captureViewModel.state.value!!
        assertFalse(state.xkResult!!.list[1]!!.hasSetData())

        // Showing the result runs off the main thread, so the loop idles the main looper and polls
        // up to 100 times, 50 ms apart (about 5 s), until an activity is started.
        activity.findViewById<View>(R.id.btn_show_result).performClick()
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(activity).peekNextStartedActivity() != null) break
            Thread.sleep(50)
        }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, intent.component!!.className)
        // The capture screen finishes itself once it has saved the result and opened
        // ResultActivity.
        assertTrue(activity.isFinishing)
        // Finds the stored record by name; single fails if none or several match, and the
        // frequency must round-trip with zero tolerance.
        val saved = runBlocking { DBHelper.queryXkResult() }.single { it.name == "Pad A" }
        assertEquals(XkResult.Type.PAD, saved.type)
        assertEquals(item.freq, saved.list[0]!!.freq, 0.0)

        val result = Robolectric.buildActivity(ResultActivity::class.java, intent).setup().get()
        val row = result.findViewById<RecyclerView>(R.id.rv_result).getChildAt(0)
        // Only slot 0 holds data, so the result list has exactly one row.
        assertEquals(1, result.findViewById<RecyclerView>(R.id.rv_result).adapter!!.itemCount)
        // 960 Hz falls in the 550 to 999 band, which is shown as 720 Hz.
        assertEquals("闪烁频率 ≈ 720Hz", row.findViewById<TextView>(R.id.tv_freq).text.toString())
        assertEquals("快门速度 1/2000", row.findViewById<TextView>(R.id.tv_shutter).text.toString())
        assertEquals("高亮度", row.findViewById<TextView>(R.id.tv_brightness).text.toString())
        assertEquals("SVM=" + KtxUtils.format(item.svm, 1), row.findViewById<TextView>(R.id.tv_svm).text.toString())
        val warn = result.findViewById<TextView>(R.id.tv_warn)
        (warn.text as Spanned).getSpans(0, warn.text.length, ClickableSpan::class.java).single().onClick(warn)
        assertEquals(Intent.ACTION_VIEW, shadowOf(result).nextStartedActivity.action)
    }

    /**
     * With the permission denied, the preview still appears but the shutter maximum stays at 6000;
     * granting it and settling opens the camera, which raises the maximum to 10000.
     */
    @Test
    fun cameraOpensOnlyOnceThePermissionIsGranted() {
        FakeCamera.install(RuntimeEnvironment.getApplication())
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(CaptureActivity::class.java).setup().get()
        val max = activity.findViewById<TextView>(R.id.tv_shutter_max)
        activity.onRequestPermissionsResult(CaptureActivity.REQUEST_CAMERA_PERMISSION, arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        FakeCamera.showPreview(activity.findViewById(R.id.capture_texture_view))
        assertEquals("6000", max.text.toString())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(CaptureActivity.REQUEST_CAMERA_PERMISSION, arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        FakeCamera.settle()
        assertEquals("10000", max.text.toString())
    }

    /** The camera's live threads that this test started. */
    private fun cameraThreads(old: Set<Thread>) = Thread.getAllStackTraces().keys
        .filter { it !in old && it.isAlive && (it.name.startsWith("Camera") || it.name == "OpenCamera") }

    @Test
    fun cameraThreadsEndWhenTheScreenPausesAndOneStartsOnResume() {
        // The snapshot keeps threads left by earlier tests out of the count.
        val old = Thread.getAllStackTraces().keys
        FakeCamera.install(RuntimeEnvironment.getApplication())
        val screen = Robolectric.buildActivity(CaptureActivity::class.java).setup()
        FakeCamera.showPreview(screen.get().findViewById(R.id.capture_texture_view))
        // Three shutter changes in a row exercise the camera threads before the pause.
        listOf(500, 1000, 2000).forEach { screen.get().findViewById<SeekBar>(R.id.seek_bar).progress = it }
        FakeCamera.settle()
        screen.pause()
        // Waits up to 5 s for each such thread to end before asserting that none is left.
        cameraThreads(old).forEach { it.join(5000) }
        assertEquals(listOf<Thread>(), cameraThreads(old))
        screen.resume()
        FakeCamera.settle()
        // Resuming starts exactly one camera thread, not one per earlier shutter change.
        assertEquals(1, cameraThreads(old).size)
    }

    @Test
    fun algorithmErrorCodesAndFrequency() {
        // Calls the native code directly. A null input or empty output path gives ERROR_PATH_NULL;
        // a missing or non-JPEG file gives ERROR_READ_PHOTO; an even grey frame gives
        // ERROR_FIND_SCREEN; and an 800 x 50 px box (700 to 750 tall) gives
        // ERROR_FIND_SCREEN_SMALL.
        val jni = XkFlashJNI()
        val out = File(tmp.root, "out.jpg").path
        val good = photo(100).path
        assertEquals(XkFlashJNI.ERROR_PATH_NULL, jni.run(100, null, out))
        assertEquals(XkFlashJNI.ERROR_PATH_NULL, jni.run(100, good, ""))
        assertEquals(XkFlashJNI.ERROR_READ_PHOTO, jni.run(100, File(tmp.root, "none.jpg").path, out))
        assertEquals(XkFlashJNI.ERROR_READ_PHOTO, jni.run(100, tmp.newFile().also { it.writeText("no jpeg") }.path, out))
        assertEquals(XkFlashJNI.ERROR_FIND_SCREEN, jni.run(100, photo(0, box = intArrayOf(0, 0, 0, 0), ground = 128).path, out))
        assertEquals(XkFlashJNI.ERROR_FIND_SCREEN_SMALL, jni.run(100, photo(0, box = intArrayOf(200, 700, 1000, 750)).path, out))
        // None of the failed runs sets xkFlashResult.
        assertNull(jni.xkFlashResult)
        // Each success returns 0, and hz must be within 1 %: 96000 / 100 = 960 and 96000 / 250 =
        // 384.
        for ((period, hz) in listOf(100 to 960.0, 250 to 384.0)) {
            assertEquals(0, jni.run(1000, photo(period).path, out))
            assertEquals(hz, jni.xkFlashResult.hz, hz * 0.01)
            assertTrue(jni.xkFlashResult.svm > 0)
        }
        // A successful run also writes the output image.
        assertTrue(File(out).length() > 0)
    }

    @Test
    fun resultShowsFrequencyBands() {
        // Band edges are inclusive at the bottom: 549 falls in the lowest band, 550 and 999 both
        // show 720 Hz, 1000 starts the 1440 Hz band, and 1500 and 2500 reach the higher bands.
        // Each entry pairs the shown frequency with its risk tip.
        val bands = listOf(
            549.0 to "240Hz - 480Hz/此频闪风险较高", 550.0 to "720Hz/此频闪风险中等", 999.0 to "720Hz/此频闪风险中等",
            1000.0 to "1440Hz/此频闪风险较低", 1500.0 to "1920Hz -2160Hz/此频闪风险较低", 2500.0 to "3840Hz/此频闪风险较低",
        )
        // Only the frequency varies between rows; every other field is fixed.
        val list = bands.map { XkResultItem(50, 1000, it.first, 0.5, "in.jpg", "out.jpg") }
        val intent = Intent(RuntimeEnvironment.getApplication(), ResultActivity::class.java)
            .putExtra("xk_result", XkResult(XkResult.Type.PHONE, "p", 0L, false, list))
        val rv = Robolectric.buildActivity(ResultActivity::class.java, intent).setup().get()
            .findViewById<RecyclerView>(R.id.rv_result)
        val adapter = rv.adapter as ResultActivity.ResultAdapter
        // Binds each position onto a fresh holder instead of reading laid-out children, so all six
        // rows are checked however many the RecyclerView lays out.
        bands.forEachIndexed { i, band ->
            val holder = adapter.onCreateViewHolder(rv, 0)
            adapter.onBindViewHolder(holder, i)
            val freq = holder.itemView.findViewById<TextView>(R.id.tv_freq).text.toString()
            val tip = holder.itemView.findViewById<TextView>(R.id.tv_tip).text.toString()
            // The frequency text and the tip are joined with "/" so they can be compared against
            // the table entries.
            assertEquals("闪烁频率 ≈ " + band.second, freq + "/" + tip)
        }
    }
}
