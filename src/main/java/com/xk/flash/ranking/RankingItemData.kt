/*
 * Holds one ranking response: status code, its RankItemData payload and message.
 */
package com.xk.flash.ranking

data class RankingItemData(
    val code: Int,
    val `data`: RankItemData,
    val message: String
)
