/*
 * Immutable value whose fields, including score and ranking_index, are all strings except id.
 */
package com.xk.flash.ranking

data class Ranking(
    val create_datetime: String,
    val drawing_points: String,
    val id: Int,
    val brand: String,
    val name: String,
    val rank_id: String,
    val ranking_index: String,
    val score: String
)
