/*
 * Robolectric tests that drive the main screen's recent-device slots, the record list and the
 * search list against records written through DBHelper, and check both what the rows show and what
 * is stored. Records are added with runBlocking before a screen is built, and settle() is then
 * needed before any row is read, because the screens fill their lists from database work and
 * posted UI updates. Row gestures go through swipeAndTap, which sends raw touch events to the
 * RecyclerView so its swipe listener reveals and taps the star or delete option. Before each test,
 * and again when a test calls newProcess itself, DBHelper's static realm field is cleared by
 * reflection, so the next database use opens the file again.
 */
package com.xk.flash.records

import android.content.Context
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.xk.flash.R
import com.xk.flash.TestServer
import com.xk.flash.camera.activity.RecordListActivity
import com.xk.flash.camera.activity.ResultActivity
import com.xk.flash.camera.activity.SearchRecordListActivity
import com.xk.flash.camera.model.DataTransform
import com.xk.flash.camera.model.XkResult
import com.xk.flash.camera.model.XkResult.Type
import com.xk.flash.camera.model.XkResultItem
import com.xk.flash.framework.FrameworksApplication
import com.xk.flash.framework.utils.DBHelper
import com.xk.flash.main.MainActivity
import com.xk.flash.main.MainFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    /**
     * The fourth argument is the flag that the star option sets: records start unstarred, and a
     * starred record compares equal only with true there.
     */
    private fun rec(name: String, time: Long, type: Type = Type.PHONE) = XkResult(type, name, time, false)
    /**
     * runBlocking makes each insert finish, in argument order, before the test builds a screen or
     * asserts.
     */
    private fun add(vararg r: XkResult) = runBlocking { r.forEach { DBHelper.addXkResult(it) } }
    private fun stored() = runBlocking { DBHelper.queryXkResult() }

    // A new process: DBHelper holds no open Realm, so its next use reads files/xk.realm afresh.
    @Before
    fun newProcess() = DBHelper::class.java.getDeclaredField("realm").run { isAccessible = true; set(null, null) }

    /** Lets every queued database job, and the screen work each one triggers, run to its end. */
    private fun settle() = repeat(4) {
        // Each round pairs a blocking query with 50 ms of main-looper time. Work that a screen
        // posts after a database result then still runs in a later round, and four rounds let such
        // a chain go several steps deep.
        stored()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * Only attached children, in layout order, so each list below reads the rows top to bottom as
     * laid out.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }
    private fun names(rv: RecyclerView) = rows(rv).map { it.findViewById<TextView>(R.id.tv_create_name).text.toString() }
    /**
     * True for each row whose star icon is visible; a hidden or gone icon counts as unstarred.
     */
    private fun stars(rv: RecyclerView) = rows(rv).map { it.findViewById<View>(R.id.iv_is_star).visibility == View.VISIBLE }

    /** Swipes row [row] left as a finger would, then taps the revealed option [option]. */
    private fun swipeAndTap(rv: RecyclerView, row: Int, option: Int) {
        // The vertical middle of the row, in the RecyclerView's own coordinates, which is what its
        // touch events use.
        val y = rv.getChildAt(row).run { top + height / 2f }
        // Every event shares this one down time and event time.
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, y: Float) = rv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        val w = rv.width.toFloat()
        // The drag starts 5 px from the right edge. The first move is 35 px, with no vertical
        // change, which lets the swipe listener take over. By the last move the row has gone w -
        // 10 px to the left, far past half its options' width, so on release it stays open.
        touch(MotionEvent.ACTION_DOWN, w - 5, y)
        listOf(w - 40, w / 2, 5f).forEach { touch(MotionEvent.ACTION_MOVE, it, y) }
        touch(MotionEvent.ACTION_UP, 5f, y)
        val r = Rect()
        // Measured only after the row has slid open, so the rectangle is where the option now
        // shows, turned into RecyclerView coordinates.
        rv.getChildAt(row).findViewById<View>(option).run { getDrawingRect(r); rv.offsetDescendantRectToMyCoords(this, r) }
        // A down and up at the option's centre is a tap on the open row, which the swipe listener
        // reports as a click on that option.
        touch(MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY())
        touch(MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun chooseSort(a: AppCompatActivity, row: Int) {
        a.findViewById<View>(R.id.iv_sort).performClick()
        // The sort rows live in a popup window, reached through the latest one the application
        // shadow recorded after the sort icon was clicked.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(row).performClick()
    }

    /**
     * This takes the next started intent off the queue. It gives the target class name with the
     * "xk_result" extra, which the tests compare by value against an XkResult.
     */
    private fun opened(a: AppCompatActivity) = shadowOf(a).nextStartedActivity.run {
        component!!.className to getSerializableExtra("xk_result")
    }

    @Test
    fun recentDevicesShowTheNewestSixAndFollowTheDatabase() {
        add(rec("A", 1000), rec("B", 2000))
        TestServer.pointAppAtIt()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A lambda, so each call finds the slots again. After the fragment's view is recreated,
        // views found earlier would no longer be on screen.
        val views = { listOf(R.id.device_view_1, R.id.device_view_2, R.id.device_view_3,
            R.id.device_view_4, R.id.device_view_5, R.id.device_view_6).map { main.findViewById<View>(it) } }
        val shown = { views().filter { it.visibility == View.VISIBLE }.map { it.findViewById<TextView>(R.id.tv_device_name).text.toString() } }
        settle()
        // Newest first: B (2000) comes before A (1000).
        assertEquals(listOf("B", "A"), shown())
        // With A to G the times run A 1000, B 2000, C 3000, G 4000, E 5000, F 6000, D 7000. The
        // six newest, newest first, are D F E G C B, and A drops out.
        add(rec("C", 3000), rec("D", 7000), rec("E", 5000), rec("F", 6000), rec("G", 4000))
        settle()
        assertEquals(listOf("D", "F", "E", "G", "C", "B"), shown())
        // The fragment's view made anew (detached, then attached again) shows them too.
        val fragments = main.supportFragmentManager
        val fragment = fragments.fragments.single { it is MainFragment }
        // commitNow runs each transaction at once, so the view is destroyed and built again before
        // settle() and the check.
        fragments.beginTransaction().detach(fragment).commitNow()
        fragments.beginTransaction().attach(fragment).commitNow()
        settle()
        assertEquals(listOf("D", "F", "E", "G", "C", "B"), shown())
    }

    @Test
    fun recordListStarsDeletesSortsOpensAndSearches() {
        // Default order is newest first: B 3000, C 2000, A 1000.
        add(rec("A", 1000), rec("B", 3000), rec("C", 2000))
        val list = Robolectric.buildActivity(RecordListActivity::class.java).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.rv_list)
        settle()
        assertEquals(listOf("B", "C", "A"), names(rv))

        // Row 1 is C, so only C shows the star, both on screen and in the database.
        swipeAndTap(rv, 1, R.id.iv_star)
        settle()
        assertEquals(listOf(false, true, false), stars(rv))
        assertEquals(listOf("C"), stored().filter { it.isStar }.map { it.name })
        // The same option on the same row clears the star again.
        swipeAndTap(rv, 1, R.id.iv_star)
        settle()
        assertEquals(listOf(false, false, false), stars(rv))
        // Delete, then at once choose oldest first: both refreshes overlap.
        swipeAndTap(rv, 0, R.id.delete)
        // sort1 orders oldest first and leaves sortId at 0; sort2 in the last test gives 1.
        chooseSort(list, R.id.sort1)
        settle()
        assertEquals(listOf("A", "C"), names(rv))
        assertEquals(listOf("A", "C"), stored().map { it.name }.sorted())
        assertEquals(0, FrameworksApplication.instance.sortId)

        // After the oldest-first sort, row 1 is C. Its record goes to ResultActivity unstarred,
        // with an empty item list.
        rv.getChildAt(1).findViewById<View>(R.id.record_container).performClick()
        assertEquals(ResultActivity::class.java.name to XkResult(Type.PHONE, "C", 2000, false, listOf()), opened(list))
        list.findViewById<View>(R.id.iv_search).performClick()
        assertEquals(SearchRecordListActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun searchFiltersByTypeTabAndName() {
        // The phone tab is the default, so the PAD and TV records stay hidden and the phone ones
        // show newest first: iPhone 15 (2000), then Mate 60 (1000).
        add(rec("Mate 60", 1000), rec("iPhone 15", 2000), rec("MatePad", 3000, Type.PAD), rec("Mate TV", 4000, Type.TV))
        val search = Robolectric.buildActivity(SearchRecordListActivity::class.java).setup().get()
        val rv = search.findViewById<RecyclerView>(R.id.rv_list)
        val box = search.findViewById<EditText>(R.id.ed_search)
        settle()
        assertEquals(listOf("iPhone 15", "Mate 60"), names(rv))
        search.findViewById<View>(R.id.tab_pad).performClick()
        settle()
        assertEquals(listOf("MatePad"), names(rv))
        search.findViewById<View>(R.id.tab_phone).performClick()
        // "Mate" matches only Mate 60 on the phone tab. MatePad and Mate TV are of other types,
        // and iPhone 15 does not contain the word.
        box.setText("Mate")
        settle()
        assertEquals(listOf("Mate 60"), names(rv))

        // The search action and the search icon re-read the records: here, a sort order set meanwhile.
        box.setText("")
        settle()
        val imm = search.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is shown first, so the check below proves that the search action hides it.
        imm.showSoftInput(box, 0)
        // Changed behind the screen's back. Only a re-read of the records shows the new order: 0
        // puts Mate 60 (1000) first, and 1 puts iPhone 15 first again.
        FrameworksApplication.instance.sortId = 0
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle()
        assertEquals(listOf("Mate 60", "iPhone 15"), names(rv))
        assertFalse(shadowOf(imm).isSoftInputVisible)
        FrameworksApplication.instance.sortId = 1
        search.findViewById<View>(R.id.iv_start_search).performClick()
        settle()
        assertEquals(listOf("iPhone 15", "Mate 60"), names(rv))

        // Row 1 is Mate 60, which is then the only row starred. Deleting row 0 (iPhone 15) leaves
        // it alone, and it opens with its star flag true.
        swipeAndTap(rv, 1, R.id.iv_star)
        settle()
        assertEquals(listOf(false, true), stars(rv))
        swipeAndTap(rv, 0, R.id.delete)
        settle()
        assertEquals(listOf("Mate 60"), names(rv))
        rv.getChildAt(0).findViewById<View>(R.id.record_container).performClick()
        assertEquals(ResultActivity::class.java.name to XkResult(Type.PHONE, "Mate 60", 1000, true, listOf()), opened(search))
    }

    @Test
    fun recordsSurviveARestart() {
        add(rec("A", 1000), rec("B", 2000), rec("C", 3000))
        // A is starred and B removed straight through DBHelper. After newProcess the list must
        // read both changes from the file: C, then the starred A.
        runBlocking { DBHelper.addStar(rec("A", 1000)); DBHelper.removeXkResult(rec("B", 2000)) }
        newProcess()
        val rv = Robolectric.buildActivity(RecordListActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rv_list)
        settle()
        assertEquals(listOf("C", "A") to listOf(false, true), names(rv) to stars(rv))
    }

    @Test
    fun dataTransformStoresOnlyFilledSlotsAndGivesThemBack() {
        val filled = XkResultItem(70, 250, 480.0, 0.25, "in.jpg", "out.jpg")
        // Three slots: a null one, a second item, and filled. Only filled reaches the database
        // form, and stored() gives back the same record with filled as its only item.
        val record = XkResult(Type.PAD, "P", 1000, false, listOf(null, XkResultItem(20, 100, 0.0, 0.0, " ", "x.jpg"), filled))
        assertEquals(1, DataTransform.toDbXkResult(record)!!.list.size)
        add(record)
        assertEquals(listOf(record.copy(list = listOf(filled))), stored())
    }

    @Test
    fun sortPopupRowsChooseOldestOrNewestFirst() {
        add(rec("A", 1000), rec("B", 3000), rec("C", 2000))
        val search = Robolectric.buildActivity(SearchRecordListActivity::class.java).setup().get()
        val rv = search.findViewById<RecyclerView>(R.id.rv_list)
        settle()
        // sort1 gives oldest first, A C B; sort2 gives newest first, B C A, and sets sortId to 1.
        chooseSort(search, R.id.sort1)
        settle()
        assertEquals(listOf("A", "C", "B"), names(rv))
        chooseSort(search, R.id.sort2)
        settle()
        assertEquals(listOf("B", "C", "A"), names(rv))
        assertEquals(1, FrameworksApplication.instance.sortId)
    }
}
