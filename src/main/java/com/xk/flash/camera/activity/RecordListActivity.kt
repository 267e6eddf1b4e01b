/*
 * Shows the saved XkResult records from DBHelper in a swipeable list, where each row can be
 * opened, deleted or starred. refresh is the single path that reloads the list: it queries
 * DBHelper, orders the records by createTime using the app-wide sortId and hands them to the
 * adapter. It runs at startup, after a sort choice, and whenever DBHelper fires the update
 * listener registered in onCreate and removed in onDestroy. Delete and star taps only write to
 * DBHelper and never edit the shown list themselves.
 */
package com.xk.flash.camera.activity

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nikhilpanju.recyclerviewenhanced.RecyclerTouchListener
import com.xk.flash.R
import com.xk.flash.camera.adapter.RecordAdapter
import com.xk.flash.camera.model.XkResult
import com.xk.flash.framework.FrameworksActivity
import com.xk.flash.framework.FrameworksApplication
import com.xk.flash.framework.utils.DBHelper
import com.xk.flash.framework.utils.KtxUtils
import com.xk.flash.framework.utils.Logger
import com.xk.flash.framework.utils.SortPopupWindow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RecordListActivity : FrameworksActivity() {
    companion object{
        private val sLogger = Logger.getLogger("RecordListActivity")
    }
    /**
     * One reusable buffer that each refresh clears and refills; the adapter receives this same
     * instance every time.
     */
    private val results = ArrayList<XkResult>()
    private val adapter = RecordAdapter()
    private lateinit var onTouchListener: RecyclerTouchListener
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScreenAlwaysWaked(true)
        setContentView(R.layout.activity_list_record)
        // onUpdateListener is declared at the end of the class, but property initializers run at
        // construction, before onCreate, so it is already set here.
        DBHelper.addOnUpdateListener(onUpdateListener)
        onTouchListener =
            RecyclerTouchListener(this, findViewById(R.id.rv_list)).setSwipeOptionViews(
                R.id.delete).setSwipeable(R.id.rowFG, R.id.record_bg) { _, _ -> }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_list).adapter = adapter
        adapter.setOnItemClickListener(object : RecordAdapter.IOnItemClickListener {
            override fun onItemClick(xkResult: XkResult) {
                ResultActivity.launch(this@RecordListActivity, xkResult)
            }

            // The row stays on screen until a refresh runs, because only refresh sets adapter
            // data.
            override fun onItemDeleteClick(xkResult: XkResult) {
                onTouchListener.closeVisibleBG()
                lifecycleScope.launch {
                    DBHelper.removeXkResult(xkResult)
                }
            }

            override fun onItemStarClick(xkResult: XkResult) {
                onTouchListener.closeVisibleBG()
                lifecycleScope.launch {
                    // Toggles according to the record's current isStar flag.
                    if (xkResult.isStar) {
                        DBHelper.removeStar(xkResult)
                    } else {
                        DBHelper.addStar(xkResult)
                    }
                }
            }

        })
        findViewById<ImageView>(R.id.iv_search).setOnClickListener {
            startActivity(Intent(this, SearchRecordListActivity::class.java))
        }
        findViewById<ImageView>(R.id.iv_sort).setOnClickListener {
            val window = SortPopupWindow(this)
            window.setOnListener(object :SortPopupWindow.IOnClickSort{
                override fun onClickSort(sort: Int) {
                    // Kept on the application instance, so later refreshes reuse this choice.
                    FrameworksApplication.instance.sortId = sort
                    window.dismiss()
                    refresh()
                }

            })
            // Anchors the popup to the top-right: x is 20 dp in from the right edge (Gravity.END),
            // and y is the icon's on-screen top plus 30 dp.
            val location = IntArray(2)
            findViewById<ImageView>(R.id.iv_sort).getLocationOnScreen(location)
            val y = location[1]
            window.showAtLocation(findViewById<ImageView>(R.id.iv_sort),Gravity.END or Gravity.TOP,KtxUtils.dp(20),y+KtxUtils.dp(30))
        }
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Swipe handling is attached only while resumed and detached again in onPause.
        findViewById<RecyclerView>(R.id.rv_list).addOnItemTouchListener(onTouchListener)
    }

    override fun onPause() {
        super.onPause()
        findViewById<RecyclerView>(R.id.rv_list).removeOnItemTouchListener(onTouchListener)
    }

    fun refresh() {
        // Launched in lifecycleScope, so a pending refresh is cancelled once the activity is
        // destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            onTouchListener.closeVisibleBG()
            val list = DBHelper.queryXkResult()
            results.clear()
            results.addAll(list)
            // sortId 0 sorts ascending, and any other value descending; createTimes 30, 10, 20
            // become 10, 20, 30, or 30, 20, 10 otherwise.
            if(FrameworksApplication.instance.sortId == 0){
                if(results.size > 1){
                    results.sortBy {
                        it.createTime
                    }
                }
            }else{
                if(results.size > 1){
                    results.sortByDescending {
                        it.createTime
                    }
                }
            }
            sLogger.d("result:${results.joinToString(",")}")
            adapter.setData(results)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate, so later database updates no longer call refresh
        // here.
        DBHelper.removeOnUpdateListener(onUpdateListener)
    }

    /**
     * Held in a field so that add and remove receive the same object.
     */
    private val onUpdateListener = object : DBHelper.IOnUpdateListener{
        override fun onUpdate() {
            refresh()
        }
    }
}
