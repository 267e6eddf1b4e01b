/*
 * Fetches the ranking list once on creation, converts each item into a RankingData and hands the
 * list to a RankingGroupView. The request runs in the activity's lifecycle coroutine scope.
 */
package com.xk.flash.ranking

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.xk.flash.R
import com.xk.flash.framework.FrameworksActivity
import com.xk.flash.framework.utils.KtxUtils
import kotlinx.coroutines.launch

class RankingListActivity : FrameworksActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ranking_list)
        loadRanking()
    }


    private fun loadRanking() {
        lifecycleScope.launch {
            try {

                // Uses the service that adds the stored token header when a token exists.
                val rankListResult = XkApi.getService(true).getRankList()
                val list = rankListResult.data.map {
                    RankingData(
                        it.name,
                        it.des,
                        KtxUtils.getType(it.type.toInt()),
                        ArrayList(),
                        KtxUtils.formatServiceTime(it.createTime),
                        it.id
                    )
                }
                findViewById<RankingGroupView>(R.id.ranking_group).setData(list)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
