/*
 * Shows the main screen: three image buttons that open other activities, six fixed device tiles
 * filled from local results, and a ranking block filled from the XkApi service. onViewCreated
 * collects the tiles, sizes them, runs both loads, and registers a DBHelper listener. That
 * listener re-runs loadDevice on each database update until onDestroyView removes it. The ranking
 * load keeps XkApi.token shared across calls and logs in only when it needs a token.
 */
package com.xk.flash.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.xk.flash.R
import com.xk.flash.camera.activity.InfoActivity
import com.xk.flash.camera.activity.RecordListActivity
import com.xk.flash.framework.utils.DBHelper
import com.xk.flash.framework.utils.KtxUtils
import com.xk.flash.ranking.RankingData
import com.xk.flash.ranking.RankingGroupView
import com.xk.flash.ranking.RankingListActivity
import com.xk.flash.ranking.XkApi
import kotlinx.coroutines.launch

class MainFragment : Fragment() {
    /**
     * Holds the six tiles in layout order; position i shows the i-th newest result from
     * loadDevice.
     */
    private val deviceViews = mutableListOf<DeviceView>()
    /**
     * Refreshes the tiles on each database update; it is registered only between onViewCreated and
     * onDestroyView, so it never touches tiles of a destroyed view.
     */
    private val listener = object : DBHelper.IOnUpdateListener {
        override fun onUpdate() = loadDevice()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.iv_right_arrow).setOnClickListener {
            startActivity(Intent(context, RecordListActivity::class.java))
        }
        requireView().findViewById<ImageView>(R.id.iv_right_arrow_db).setOnClickListener {
            startActivity(Intent(context, RankingListActivity::class.java))
        }
        requireView().findViewById<ImageView>(R.id.main_play).setOnClickListener {
            startActivity(Intent(requireActivity(), InfoActivity::class.java))
        }
        deviceViews.apply {
            add(requireView().findViewById(R.id.device_view_1))
            add(requireView().findViewById(R.id.device_view_2))
            add(requireView().findViewById(R.id.device_view_3))
            add(requireView().findViewById(R.id.device_view_4))
            add(requireView().findViewById(R.id.device_view_5))
            add(requireView().findViewById(R.id.device_view_6))
        }
        // Two tiles share a row, so each gets half of the screen width left after 69dp; e.g. a
        // 1000 px screen with 69dp at 200 px gives 400 px.
        val width = (KtxUtils.getScreenSize(requireActivity())[0] - KtxUtils.dp(69)) / 2
        deviceViews.forEach {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.width = width
            it.layoutParams = params
        }
        requireView().findViewById<RankingGroupView>(R.id.ranking_view)
            .setOnClick(object : RankingGroupView.IOnClickListener {
                override fun onClick() {
                    (requireActivity() as MainActivity).showBlockView()
                }
            })
        // The first load runs before the listener is added, so later changes arrive only through
        // onUpdate.
        loadDevice()
        loadRanking()
        DBHelper.addOnUpdateListener(listener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        DBHelper.removeOnUpdateListener(listener)
        // A new view brings six new device views.
        deviceViews.clear()
    }

    private fun loadDevice() {
        lifecycleScope.launch {
            // Newest first, at most six, matching the six tiles.
            val list = DBHelper.queryXkResult().sortedByDescending { it.createTime }.take(6)
            // Tiles beyond the result count are hidden; e.g. four results fill tiles 1–4 and hide
            // tiles 5 and 6.
            deviceViews.forEachIndexed { index, deviceView ->
                if (index < list.size) {
                    deviceView.setData(list[index])
                    deviceView.visibility = View.VISIBLE
                } else deviceView.visibility = View.GONE
            }
        }
    }

    private fun loadRanking() {
        lifecycleScope.launch {
            // A login failure here is only logged, and the ranking request below still runs.
            if (XkApi.token == null) {
                try {
                    val result = XkApi.getService(false).login()
                    XkApi.token = result.token
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Any exception from the request leaves rank as null, which triggers the retry below.
            var rank = try {
                XkApi.getService(useToken = true).getRankList(limit = 6)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            // No result or code 20001: drop the token, log in again and retry once
            if (rank == null || rank.code == 20001) {
                try {
                    // Clearing the token first means a failed login leaves it null, so the next
                    // load logs in again.
                    XkApi.token = null
                    val result = XkApi.getService(false).login()
                    XkApi.token = result.token
                    rank = XkApi.getService(useToken = true).getRankList(limit = 6)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Gives up quietly, leaving the ranking view as it was.
                    return@launch
                }
            }
            try {
                // The type field goes through toInt and KtxUtils.getType, and each entry starts
                // with an empty list; a failed conversion, or requireView once the view is gone,
                // is caught and logged below.
                val list = rank.data.map {
                    RankingData(
                        it.name,
                        it.des,
                        KtxUtils.getType(it.type.toInt()),
                        mutableListOf(),
                        KtxUtils.formatServiceTime(it.createTime),
                        it.id
                    )
                }
                requireView().findViewById<RankingGroupView>(R.id.ranking_view)
                    .setData(list)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
