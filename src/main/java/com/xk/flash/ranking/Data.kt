/*
 * Immutable value holding creation time, description, id, name, rank_id and type.
 */
package com.xk.flash.ranking

data class Data(
    val createTime: String,
    val des: String,
    val id: Int,
    val name: String,
    val rank_id: String,
    val type: String
)
