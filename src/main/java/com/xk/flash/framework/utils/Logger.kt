/*
 * Forwards messages at each level to android.util.Log under one tag fixed at creation, while t
 * prints a stack trace instead of logging.
 */
package com.xk.flash.framework.utils

import android.util.Log

/**
 * 自定义日志工具类
 */
class Logger private constructor(private val name: String) {
    fun v(str: String) {
        Log.v(name, str)
    }

    fun d(str: String) {
        Log.d(name, str)
    }

    fun i(str: String) {
        Log.i(name, str)
    }

    fun w(str: String) {
        Log.w(name, str)
    }

    fun e(str: String) {
        Log.e(name, str)
    }

    fun t(throwable: Throwable) {
        throwable.printStackTrace()
    }

    companion object {
        fun getLogger(name: String): Logger {
            // Only this factory can build a Logger, and it prefixes every tag with "Logger: ".
            return Logger("Logger: $name")
        }
    }
}
