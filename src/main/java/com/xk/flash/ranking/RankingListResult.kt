/*
 * Paged ranking-list response: status code, message, Data items and several totals.
 */
package com.xk.flash.ranking

data class RankingListResult(
    val all_total: Int,
    val code: Int,
    val `data`: List<Data>,
    val data_total: Int,
    val draft_total: Int,
    val message: String,
    val published_total: Int,
    val removed_total: Int
)
