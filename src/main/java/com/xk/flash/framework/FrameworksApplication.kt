/*
 * An Application subclass that stores itself in a static field during onCreate and initialises the
 * database before anything else can use it. It also keeps a sort id in shared preferences.
 */
package com.xk.flash.framework

import android.app.Application
import com.xk.flash.framework.utils.DBHelper
import com.xk.flash.framework.utils.Logger
import com.xk.flash.framework.utils.SharedPreferenceUtils
import kotlin.jvm.JvmStatic

class FrameworksApplication : Application() {
    private val logger = Logger.getLogger("FrameworksApplication")

    /**
     * Backed by the "sort" key; a read returns 1 until a value has been stored.
     */
    var sortId: Int
        get() = SharedPreferenceUtils.getInt("sort", 1)
        set(id) = SharedPreferenceUtils.setInt("sort", id)

    override fun onCreate() {
        super.onCreate()
        // This is assigned before DBHelper.initDB, so code running from here on can already read
        // instance.
        sInstance = this

        DBHelper.initDB(this)
    }

    companion object {
        var sInstance: FrameworksApplication? = null

        // Throws if read before this Application's onCreate has run.
        @JvmStatic
        val instance: FrameworksApplication
            get() = sInstance ?: throw RuntimeException("application not create yet!")
    }
}
