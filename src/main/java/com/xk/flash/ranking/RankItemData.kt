/*
 * Same fields as Data plus an ordered list of Ranking entries.
 */
package com.xk.flash.ranking

data class RankItemData(
    val createTime: String,
    val des: String,
    val id: Int,
    val name: String,
    val rank_id: String,
    val rankings: List<Ranking>,
    val type: String
)
