/*
 * Runs the ranking screens against TestServer: the preview on the main page, the full list, one
 * ranking with its compare mode, the chart, and login and token handling in XkApi. @Before points
 * the app at the server before each test, and the h1000dp qualifier gives a screen tall enough for
 * all twelve rows of a ranking to be laid out together. Rankings load off the main thread, so
 * waitFor polls while pumping the main looper; the local idle only moves the clock forward for
 * animations and posted work.
 */
package com.xk.flash.ranking

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xk.flash.R
import com.xk.flash.TestServer
import com.xk.flash.camera.model.XkResult
import com.xk.flash.framework.FrameworksActivity
import com.xk.flash.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class RankingTest {
    /**
     * The expected rows read "rank name score"; in compare mode the rank is hidden, so each row
     * loses its leading "N ".
     */
    private val phones = listOf(
        "1 荣耀 Magic6 Pro 96", "2 小米 15 Ultra 93", "3 华为 Mate 60 Pro 91", "4 OPPO Find X7 89",
        "5 vivo X100 Pro 87", "6 一加 12 85", "7 三星 S24 Ultra 82", "8 苹果 iPhone 15 Pro 78",
        "9 魅族 21 75", "10 真我 GT5 72", "11 红米 K70 70", "12 iQOO 12 66"
    )

    @Before
    fun server() = TestServer.pointAppAtIt()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /**
     * Polls every 20 ms for up to 5 s, idling the looper and sleeping so background loads can
     * progress, then asserts, so a timeout fails the test.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20)
        }
        assertTrue(cond())
    }

    /**
     * The cast is unchecked; a wrong T fails only when an element is used as that type.
     */
    private fun <T> ViewGroup.kids() = (0 until childCount).map { getChildAt(it) as T }

    /** The type labels of a RankingGroupView, row by row. */
    private fun tiles(g: RankingGroupView) = g.kids<ViewGroup>().map { row ->
        row.kids<RankingItemView>().map { it.findViewById<TextView>(R.id.tv_ranking_type).text.toString() }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * The rank index is added only while it is visible, which is how compare mode shows in the
     * rows.
     */
    private fun rows(rv: RecyclerView) = rv.kids<View>().map {
        val index = it.findViewById<TextView>(R.id.tv_ranking_index)
        (if (index.visibility == View.VISIBLE) index.text.toString() + " " else "") +
            text(it, R.id.tv_name) + " " + text(it, R.id.tv_ranking_score)
    }

    /**
     * The main page previews six lists in two rows of three.
     */
    private fun openPreview(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val group = main.findViewById<RankingGroupView>(R.id.ranking_view)
        waitFor { group.childCount > 0 }
        assertEquals(listOf(listOf("新机榜", "手表榜", "显示屏榜"), listOf("平板榜", "手机榜", "笔记本榜")), tiles(group))
        return main
    }

    /**
     * GregorianCalendar counts months from zero, so month 10 is November and the screen shows
     * 2024/11/20. Passing id 99 asks for a list the server does not have.
     */
    private fun openPhones(id: Int = 1): RankingActivity {
        val data = RankingData("2024 手机屏幕频闪排行", "手机榜", XkResult.Type.PHONE, listOf(),
            GregorianCalendar(2024, 10, 20, 12, 0).timeInMillis, id)
        val intent = Intent().putExtra("data", data)
        return Robolectric.buildActivity(RankingActivity::class.java, intent).setup().get()
    }

    @Test
    fun previewLogsInAndRetriesWithStaleToken() {
        // With no token the preview logs in. With a stale token the load is refused, the app logs
        // in again and retries, and the new token differs from both the stale one and the first
        // one.
        XkApi.token = null
        openPreview()
        val first = XkApi.token
        XkApi.token = "stale"
        openPreview()
        assertNotEquals("stale", XkApi.token)
        assertNotEquals(first, XkApi.token)
        assertEquals(0, runBlocking { XkApi.getService().getRankList().code })
    }

    @Test
    fun tileOpensBlockOverlayAndFiveTapsSwapIt() {
        val main = openPreview()
        val group = main.findViewById<RankingGroupView>(R.id.ranking_view)
        (group.getChildAt(1) as ViewGroup).getChildAt(2).performClick()
        idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.cover_view2).visibility)
        val image = main.findViewById<ImageView>(R.id.iv_block)
        // The first four taps keep the first message; the fifth swaps both the text and the image
        // to ic_block2.
        repeat(4) { image.performClick() }
        assertEquals("正在施工，请耐心等待哦～", text(main.window.decorView, R.id.tv_block))
        image.performClick()
        assertEquals("前面的区域，以后再来探索吧！", text(main.window.decorView, R.id.tv_block))
        assertEquals(R.drawable.ic_block2, shadowOf(image.drawable).createdFromResId)
        main.findViewById<View>(R.id.btn_block).performClick()
        idle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.cover_view2).visibility)
    }

    @Test
    fun rankListShowsAllListsNewestFirst() {
        val main = openPreview()
        // The arrow opens the full list, which holds eight lists in rows of three, three and two.
        main.findViewById<View>(R.id.iv_right_arrow_db).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(RankingListActivity::class.java.name, intent.component!!.className)
        val list = Robolectric.buildActivity(RankingListActivity::class.java, intent).setup().get()
        val group = list.findViewById<RankingGroupView>(R.id.ranking_group)
        waitFor { group.childCount > 0 }
        assertEquals(listOf(listOf("新机榜", "手表榜", "显示屏榜"), listOf("平板榜", "手机榜", "笔记本榜"),
            listOf("车机榜", "电视榜")), tiles(group))
        // Row 0, column 1 is the watch list; tapping it passes its RankingData, with des set, to
        // RankingActivity.
        val watch = (group.getChildAt(0) as ViewGroup).getChildAt(1)
        assertEquals("2024 手表屏幕频闪排行", text(watch, R.id.tv_ranking_title))
        assertEquals(R.drawable.ic_ranking_watch, shadowOf(watch.findViewById<ImageView>(R.id.iv_ranking).drawable).createdFromResId)
        watch.performClick()
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(RankingActivity::class.java.name, opened.component!!.className)
        assertEquals("手表榜", (opened.getSerializableExtra("data") as RankingData).des)
    }

    @Test
    fun rankingsShowInRankOrderWithScores() {
        val screen = openPhones()
        val rv = screen.findViewById<RecyclerView>(R.id.rv_ranking)
        // Waits for all twelve rows to be laid out before any row is read.
        waitFor { rv.childCount == 12 }
        assertEquals(phones, rows(rv))
        assertEquals("手机榜", text(screen.window.decorView, R.id.tv_title))
        assertEquals("更新于：2024/11/20", text(screen.window.decorView, R.id.tv_time))
        // The header background is chosen by the list's type, here PHONE.
        assertEquals(R.drawable.ic_ranking_top_phone, shadowOf(screen.findViewById<View>(R.id.ranking_top).background).createdFromResId)
    }

    @Test
    fun compareSelectsItemsAndOpensChart() {
        val screen = openPhones()
        val rv = screen.findViewById<RecyclerView>(R.id.rv_ranking)
        waitFor { rv.childCount == 12 }
        val compare = screen.findViewById<View>(R.id.tv_compare)
        val sure = screen.findViewById<View>(R.id.iv_sure)
        // Compare mode hides the ranks. A row tap and then back leaves compare mode without
        // finishing the screen and brings the ranks back.
        compare.performClick(); idle()
        assertEquals(phones.map { it.substringAfter(" ") }, rows(rv))
        rv.getChildAt(0).performClick()
        screen.findViewById<View>(R.id.iv_back).performClick(); idle()
        assertEquals(phones, rows(rv))
        assertTrue(!screen.isFinishing)
        compare.performClick()
        // Confirming with nothing selected starts no activity.
        sure.performClick()
        assertNull(shadowOf(screen).nextStartedActivity)
        // Taps rows 9, 1, 0 and 1, so row 1 is selected and then cleared, leaving rows 9 and 0.
        // The chart receives them in tap order: rank 10 (72) before rank 1 (96).
        listOf(9, 1, 0, 1).forEach { rv.getChildAt(it).performClick(); idle() }
        assertEquals(R.drawable.ic_is_selected, shadowOf(rv.getChildAt(9).findViewById<ImageView>(R.id.iv_select).drawable).createdFromResId)
        assertEquals(R.drawable.ic_is_unselected, shadowOf(rv.getChildAt(1).findViewById<ImageView>(R.id.iv_select).drawable).createdFromResId)
        sure.performClick(); idle()
        val chart = shadowOf(screen).nextStartedActivity
        assertEquals(ChartActivity::class.java.name, chart.component!!.className)
        assertEquals(listOf(RankingItem("真我 GT5", 72, listOf()), RankingItem("荣耀 Magic6 Pro", 96, listOf())),
            chart.getSerializableExtra("data"))
        // Opening the chart leaves compare mode, so the button returns and the ranks show again.
        assertEquals(View.VISIBLE, compare.visibility)
        assertEquals(phones, rows(rv))
    }

    @Test
    fun chartDrawsBothAxes() {
        val intent = Intent().putExtra("data", arrayListOf(RankingItem("真我 GT5", 72, listOf())))
        val chart = Robolectric.buildActivity(ChartActivity::class.java, intent).setup().get()
        idle()
        val svm = chart.findViewById<LinearLayout>(R.id.svm_coordinates)
        val nit = chart.findViewById<LinearLayout>(R.id.nit_coordinates)
        // The SVM axis runs from 5 down to 0 in steps of 0.5, giving 11 labels; the nit axis has
        // three labels, one per power of ten.
        assertEquals(listOf("5", "4.5", "4", "3.5", "3", "2.5", "2", "1.5", "1", "0.5", "0"), svm.kids<TextView>().map { it.text.toString() })
        assertEquals(listOf("10¹", "10²", "10³"), nit.kids<TextView>().map { it.text.toString() })
        // labels spread over the measured axes: (210 - 11 * 10) / 10 dp between SVM labels
        assertEquals(10, (svm.getChildAt(1).layoutParams as LinearLayout.LayoutParams).topMargin)
        // The nit labels are also spread out, so the first one starts after a positive margin.
        assertTrue((nit.getChildAt(0).layoutParams as LinearLayout.LayoutParams).marginStart > 0)
    }

    @Test
    fun chartIsFullScreenUntilSetBack() {
        val intent = Intent().putExtra("data", arrayListOf(RankingItem("真我 GT5", 72, listOf())))
        val chart = Robolectric.buildActivity(ChartActivity::class.java, intent).setup().get()
        // setFullScreen is private on FrameworksActivity, so it is called by reflection; passing
        // false lets the decor fit the system windows again.
        assertTrue(chart.isFullScreen)
        FrameworksActivity::class.java.getDeclaredMethod("setFullScreen", Boolean::class.java)
            .apply { isAccessible = true }.invoke(chart, false)
        assertFalse(chart.isFullScreen)
        assertTrue(chart.window.decorFitsSystemWindows())
    }

    @Test
    fun failedLoginUnknownTokenAndUnknownListAreRefused() {
        val service = XkApi.getService(false)
        val refused = runBlocking { service.login(User("demo_user", "wrong")) }
        // A wrong password returns a nonzero Code and no token.
        assertNotEquals(0, refused.Code)
        assertNull(refused.token)
        XkApi.token = "unknown"
        // Called directly with an unknown token, the service returns 20001 instead of the list.
        assertEquals(20001, runBlocking { XkApi.getService().getRankList().code })
        assertNotEquals(0, runBlocking { service.getRankByID(99).code })
        // The screen for list 99 loads and stays empty.
        val screen = openPhones(99)
        idle()
        assertEquals(0, screen.findViewById<RecyclerView>(R.id.rv_ranking).childCount)
    }
}
