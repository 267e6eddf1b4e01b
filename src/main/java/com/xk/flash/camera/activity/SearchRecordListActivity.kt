/*
 * Shows the saved XkResult records in a swipeable list, filtered by the search text and the
 * selected device-type tab and ordered by creation time. Typing, the keyboard search action, the
 * search icon, a tab click, a sort choice and DBHelper update callbacks all end in refresh().
 * refresh() reloads every record from DBHelper, filters and sorts them into results, and hands
 * that list to the adapter. The database listener lives from onCreate to onDestroy, and the swipe
 * touch listener is attached only between onResume and onPause.
 */
package com.xk.flash.camera.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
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
import kotlinx.android.synthetic.main.activity_search_record.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SearchRecordListActivity : FrameworksActivity() {

    companion object {
        private val sLogger = Logger.getLogger("SearchRecordListActivity")
    }

    private lateinit var onTouchListener: RecyclerTouchListener
    /**
     * Reused buffer: refresh() clears and refills this same instance on each call before passing
     * it to the adapter.
     */
    private val results = ArrayList<XkResult>()
    private val adapter = RecordAdapter()
    /**
     * Starts at PHONE, so the first refresh shows phone records; only tab clicks change it.
     */
    private var currentType: XkResult.Type = XkResult.Type.PHONE
    private var listTab = ArrayList<TextView>()
    /**
     * Registered with DBHelper in onCreate so any database change reloads the list; onDestroy
     * unregisters it.
     */
    private val onUpdateListener = object: DBHelper.IOnUpdateListener {
        override fun onUpdate() {
            refresh()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScreenAlwaysWaked(true)

        setContentView(R.layout.activity_search_record)

        DBHelper.addOnUpdateListener(onUpdateListener)

        // Must be assigned before any refresh() call, because refresh() and the item callbacks
        // call closeVisibleBG on it. Swiping rowFG uncovers the delete option on record_bg; the
        // swipe callback is empty because deletion goes through onItemDeleteClick.
        onTouchListener = RecyclerTouchListener(this, rv_list)
            .setSwipeOptionViews(R.id.delete)
            .setSwipeable(
                R.id.rowFG,
                R.id.record_bg
            ) { _, _ -> }

        rv_list.layoutManager = LinearLayoutManager(this)
        rv_list.adapter = adapter
        adapter.setOnItemClickListener(object: RecordAdapter.IOnItemClickListener {
            override fun onItemClick(xkResult: XkResult) {
                ResultActivity.launch(this@SearchRecordListActivity, xkResult)
            }

            override fun onItemDeleteClick(xkResult: XkResult) {
                // Closes the open swipe row first; these handlers do not redraw the list
                // themselves, and the list only changes on a later refresh, for example from the
                // update listener.
                onTouchListener.closeVisibleBG()
                lifecycleScope.launch {
                    DBHelper.removeXkResult(xkResult)
                }
            }

            override fun onItemStarClick(xkResult: XkResult) {
                onTouchListener.closeVisibleBG()
                lifecycleScope.launch {
                    if (xkResult.isStar) {
                        DBHelper.removeStar(xkResult)
                    } else {
                        DBHelper.addStar(xkResult)
                    }
                }
            }
        })

        iv_back.setOnClickListener {
            finish()
        }

        ed_search.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                refresh()
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        ed_search.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                refresh()
                KtxUtils.hideKeyBoard(this, v)
            }
            // Returning false leaves the action unconsumed, so the default IME handling still runs
            // after the refresh.
            return@setOnEditorActionListener false
        }

        iv_start_search.setOnClickListener {
            refresh()
            KtxUtils.hideKeyBoard(this, it)
        }

        iv_sort.setOnClickListener {
            val window = SortPopupWindow(this)
            window.setOnListener(object: SortPopupWindow.IOnClickSort {
                override fun onClickSort(sort: Int) {
                    FrameworksApplication.instance.sortId = sort
                    window.dismiss()

                    refresh()
                }
            })

            val pos = intArrayOf(0, 0)
            iv_sort.getLocationOnScreen(pos)
            val yPos = pos[1]
            // Puts the popup 20dp in from the end edge and 30dp below the top of the sort icon;
            // with the icon top at y=200 and dp(30)=90, the popup's y is 290.
            window.showAtLocation(iv_sort, Gravity.TOP or Gravity.END, KtxUtils.dp(20), yPos + KtxUtils.dp(30))
        }

        listTab.addAll(arrayListOf(tab_phone, tab_screen, tab_pad, tab_laptop, tab_car, tab_tv, tab_watch))

        val screenSize = KtxUtils.getScreenSize(this)

        // Screen width minus 34, 25 and 36 dp of fixed margins; on a 1080px screen at density 3
        // this is 1080-102-75-108=795, giving a ratio of about 2.484.
        val available = screenSize[0] - KtxUtils.dp(34) - KtxUtils.dp(25) - KtxUtils.dp(36)

        // Tab widths are scaled from a 320-unit design width to the space left on screen
        val ratio = available / 320.0f

        for (tab in listTab) {
            val lp: ConstraintLayout.LayoutParams = tab.layoutParams as ConstraintLayout.LayoutParams
            if (tab == tab_laptop) {
                // With that ratio, the laptop tab gets 98*2.484, about 243px, and every other tab
                // gets 74*2.484, about 183px.
                lp.width = (98 * ratio).toInt()
            } else {
                lp.width = (74 * ratio).toInt()
            }

            tab.layoutParams = lp
            tab.setOnClickListener {
                // The tab's string tag is an index into XkResult.Type.values(), so tags must
                // follow the enum's declaration order; a non-numeric or out-of-range tag throws.
                currentType = XkResult.Type.values()[(it.tag as String).toInt()]
                updateTabUI()
                refresh()
            }
        }

        updateTabUI()
        refresh()
    }

    /**
     * Marks the tab whose tag maps to currentType in white and dims every other tab to grey.
     */
    private fun updateTabUI() {
        for (tab in listTab) {
            if (XkResult.Type.values()[(tab.tag as String).toInt()] == currentType) {
                tab.setTextColor(Color.WHITE)
            } else {
                tab.setTextColor(Color.parseColor("#969696"))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The swipe listener is attached only while the activity is in the foreground; onPause
        // detaches it again.
        rv_list.addOnItemTouchListener(onTouchListener)
    }

    override fun onPause() {
        super.onPause()
        rv_list.removeOnItemTouchListener(onTouchListener)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refresh() {
        // Runs on the main thread inside lifecycleScope, so a pending reload is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            onTouchListener.closeVisibleBG()
            val list = DBHelper.queryXkResult()
            results.clear()
            results.addAll(list.filter {
                // The match is a case-sensitive substring test, so an empty search box keeps every
                // record of the current type.
                it.name.contains(ed_search.text.toString()) && it.type == currentType
            })

            // A sortId of 0 gives oldest-first order; any other value gives newest-first.
            if (FrameworksApplication.instance.sortId == 0) {
                if (results.size > 1) {
                    results.sortBy {
                        it.createTime
                    }
                }
            } else {
                if (results.size > 1) {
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

        // Unregistering here stops DBHelper from calling refresh() on this destroyed activity.
        DBHelper.removeOnUpdateListener(onUpdateListener)
    }
}
