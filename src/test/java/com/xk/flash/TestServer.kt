package com.xk.flash

import com.xk.flash.framework.utils.SharedPreferenceUtils
import com.xk.flash.stubs.RankingServer

/**
 * The ranking server stand-in on this machine, one for the test JVM's sandbox; every test that
 * opens a screen which loads rankings points the app at it first.
 */
object TestServer {
    val server: RankingServer by lazy { RankingServer.start(0) }

    fun pointAppAtIt() = SharedPreferenceUtils.setString("server_url", server.url())
}
