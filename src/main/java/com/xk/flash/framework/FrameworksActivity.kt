/*
 * A base AppCompatActivity that other screens extend to get window helpers. On creation it colors
 * the navigation bar dark and logs the name of the concrete subclass. It also offers switches for
 * full-screen mode and for keeping the screen on. setFullScreen and isFullScreen share state only
 * through the window's FLAG_FULLSCREEN bit: entering full screen sets it, leaving clears it, and
 * the getter reads it back.
 */
package com.xk.flash.framework

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.xk.flash.framework.utils.Logger

open class FrameworksActivity : AppCompatActivity() {
    private val sLogger = Logger.getLogger("FrameworksActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This one dark #RRGGBB value is applied to every subclass; a subclass can override it
        // after calling super.onCreate.
        window.navigationBarColor = Color.parseColor("#1C1C1E")
        sLogger.i(javaClass.simpleName + " onCreate()")
    }

    /**
     * 设置全屏
     *
     * @param fullScreen true为全屏
     */
    protected fun setFullScreen(fullScreen: Boolean) {
        if (fullScreen) {
            // 隐藏状态栏
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.hide(WindowInsetsCompat.Type.statusBars())
            // Besides hiding the bar through the controller, this flag must be set because it is
            // the bit isFullScreen reads; without it the getter would report false.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

            // 启用边缘到边缘显示模式，让内容可以延伸到系统栏下面
            WindowCompat.setDecorFitsSystemWindows(window, false)

            val attributes = window.attributes

            // 设置窗口扩展到刘海屏区域
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            window.attributes = attributes
        } else {
            // 清除全屏标识
            WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.statusBars())
            // This branch undoes the status bar, decor fitting and flag steps, but leaves
            // layoutInDisplayCutoutMode at SHORT_EDGES once it has been set.
            WindowCompat.setDecorFitsSystemWindows(window, true)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * @return true if full screen
     */
    val isFullScreen: Boolean
        get() = (window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN


    /**
     * @param alwaysWaked true to make screen always be waked
     */
    fun setScreenAlwaysWaked(alwaysWaked: Boolean) {
        if (alwaysWaked) {
            // When the value and the mask are the same flag, only the keep-screen-on bit is set
            // and all other window flags are left untouched.
            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        } else {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
