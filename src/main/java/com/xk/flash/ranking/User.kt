package com.xk.flash.ranking

/**
 * The account that XkService.login sends to the ranking server.
 */
data class User(
    val username: String,
    val password: String
)
