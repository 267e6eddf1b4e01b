/*
 * Immutable value holding a numeric Code, a Message and a token.
 */
package com.xk.flash.ranking

data class LoginData(
    val Code: Int,
    val Message: String,
    val token: String
)
