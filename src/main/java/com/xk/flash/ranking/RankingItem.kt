/*
 * One ranked entry: its display name, integer score and svmList.
 */
package com.xk.flash.ranking

import java.io.Serializable

data class RankingItem(
	val name: String,
	val point: Int,
	val svmList: List<RankingSvm>
) : Serializable {
}
