/*
 * A serializable description of one ranking, passed between screens as an intent extra; list and
 * createTime have defaults.
 */
package com.xk.flash.ranking

import com.xk.flash.camera.model.XkResult
import java.io.Serializable

data class RankingData(
    val name: String,
    val des: String,
    val type: XkResult.Type,
    val list: List<RankingItem> = Factory.createRankingList(),
    val createTime: Long = System.currentTimeMillis(),
    val id: Int
) : Serializable {
}
