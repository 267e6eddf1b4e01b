/*
 * Holds stateless helpers that the app calls directly. They cover directory creation and file
 * copying, dp/sp conversion, toasts, and the mapping of each XkResult.Type to drawables, a color,
 * a label and a numeric index. They also format and parse times and save bitmaps or rendered SVG
 * assets as JPEG files. dp, sp and mediaCenterScanFile take their resources or context from
 * FrameworksApplication.instance rather than from a caller-supplied Context. saveBitmap,
 * mediaCenterScanFile, hideKeyBoard and convertSvgToJpg catch and print exceptions, while copyFile
 * lets them reach the caller.
 */
package com.xk.flash.framework.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.PictureDrawable
import android.media.MediaScannerConnection
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException
import com.xk.flash.R
import com.xk.flash.camera.model.XkResult
import com.xk.flash.framework.FrameworksApplication

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Paths
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

object KtxUtils {

    /**
     * Returns the receiver unchanged, so a path can be prepared and used in one expression. mkdirs
     * also creates any missing parent directories.
     */
    fun String.createDirectoryIfNeeded(): String {
        val dir = File(this)
        if (!dir.exists() || !dir.isDirectory) {
            dir.mkdirs()
        }
        return this
    }

    fun copyFile(pathFrom: String, pathTo: String) {
        // && binds tighter than ||, so isSameFile is only called when the target exists; for a
        // missing target it would throw. Opening the target with FileOutputStream truncates it, so
        // copying a file onto itself would empty it before reading, and these checks return first.
        if (pathFrom == pathTo || File(pathTo).exists() && Files.isSameFile(Paths.get(pathFrom), Paths.get(pathTo))) {
            return
        }
        // This is opened outside the try, so a missing source throws FileNotFoundException to the
        // caller before any target file is created.
        val fromChannel: FileChannel = FileInputStream(File(pathFrom)).channel
        var toChannel: FileChannel? = null
        try {
            toChannel = FileOutputStream(File(pathTo)).channel
            // Copies from offset 0 for the full source size. The finally closes both channels, and
            // toChannel is still null if opening the target failed.
            fromChannel.transferTo(0, fromChannel.size(), toChannel)
        } finally {
            fromChannel.close()
            toChannel?.close()
        }
    }

    /**
     * 获取屏幕宽高
     */
    fun getScreenSize(activity: Activity): IntArray {
        val outRect = Rect()
        // The visible display frame leaves out areas such as the status bar, so the result can be
        // smaller than the physical screen; index 0 is the width and index 1 the height.
        activity.window.decorView.getWindowVisibleDisplayFrame(outRect)
        return intArrayOf(outRect.width(), outRect.height())
    }

    /**
     * dp转px
     */
    fun dp(value: Int): Int {
        // Multiplies by the display density and truncates, so dp(170) at density 2.625 gives
        // 446.25, which becomes 446.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            FrameworksApplication.instance.resources.displayMetrics
        ).toInt()
    }

    fun Float.sp(): Float {
        val value = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            this,
            FrameworksApplication.instance.resources.displayMetrics
        )
        // A zero or negative input returns the input itself; 14f at a scaled density of 3 gives
        // 42f.
        return if (value > 0) value else this
    }

    /**
     * 展示Toast
     * @param id 文案资源id
     */
    fun Context.toast(id: Int) {
        // The overload on Context takes a string resource id, while the one below takes ready-made
        // text; both show for the short duration.
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show()
    }

    /**
     * 展示Toast
     * @param str toast文案
     */
    fun toast(context: Context, str: String) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show()
    }

    fun getTypeIcon(type: XkResult.Type): Int {
        // The when has no else branch, so a new XkResult.Type value stops this and the sibling
        // mappings from compiling until it gets a branch.
        return when (type) {
            XkResult.Type.PHONE -> R.drawable.ic_mobile_big
            XkResult.Type.LAPTOP -> R.drawable.ic_laptop_big
            XkResult.Type.PAD -> R.drawable.ic_pad_big
            XkResult.Type.TV -> R.drawable.ic_tv_big
            XkResult.Type.CAR -> R.drawable.ic_car_big
            XkResult.Type.WATCH -> R.drawable.ic_watch_big
            XkResult.Type.SCREEN -> R.drawable.ic_screen_big
        }
    }

    fun getTypeBG(type: XkResult.Type): Int {
        return when (type) {
            XkResult.Type.PHONE -> R.drawable.ic_ranking_phone
            XkResult.Type.LAPTOP -> R.drawable.ic_ranking_laptop
            XkResult.Type.PAD -> R.drawable.ic_ranking_pad
            XkResult.Type.TV -> R.drawable.ic_ranking_tv
            XkResult.Type.CAR -> R.drawable.ic_ranking_car
            XkResult.Type.WATCH -> R.drawable.ic_ranking_watch
            XkResult.Type.SCREEN -> R.drawable.ic_ranking_screen
        }
    }

    fun getTypeTopBG(type: XkResult.Type): Int {
        return when (type) {
            XkResult.Type.PHONE -> R.drawable.ic_ranking_top_phone
            XkResult.Type.LAPTOP -> R.drawable.ic_ranking_top_laptop
            XkResult.Type.PAD -> R.drawable.ic_ranking_top_pad
            XkResult.Type.TV -> R.drawable.ic_ranking_top_tv
            XkResult.Type.CAR -> R.drawable.ic_ranking_top_car
            XkResult.Type.WATCH -> R.drawable.ic_ranking_top_watch
            XkResult.Type.SCREEN -> R.drawable.ic_ranking_top_screen
        }
    }

    fun XkResult.Type.getTypeColor(): Int {
        // parseColor turns each #RRGGBB literal into an opaque ARGB int, so this returns a color
        // value, not a resource id like the drawable helpers above.
        return when (this) {
            XkResult.Type.PHONE -> Color.parseColor("#AF600C")
            XkResult.Type.LAPTOP -> Color.parseColor("#26447F")
            XkResult.Type.PAD -> Color.parseColor("#39386F")
            XkResult.Type.TV -> Color.parseColor("#3E8890")
            XkResult.Type.CAR -> Color.parseColor("#42724C")
            XkResult.Type.WATCH -> Color.parseColor("#6F1919")
            XkResult.Type.SCREEN -> Color.parseColor("#784C3A")
        }
    }

    /**
     * These indices are the inverse of getType() below and do not follow declaration order
     * (CAR is 3, TV is 5). Change both together.
     */
    fun XkResult.Type.getTypeIndex(): Int {
        return when (this) {
            XkResult.Type.PHONE -> 0
            XkResult.Type.LAPTOP -> 1
            XkResult.Type.PAD -> 2
            XkResult.Type.CAR -> 3
            XkResult.Type.SCREEN -> 4
            XkResult.Type.TV -> 5
            XkResult.Type.WATCH -> 6
        }
    }
    fun XkResult.Type.getTypeName(): String {
        // The labels are hardcoded literals, so they do not follow the device language the way
        // resource strings would.
        return when (this) {
            XkResult.Type.PHONE -> "手机"
            XkResult.Type.LAPTOP -> "笔记本"
            XkResult.Type.PAD -> "平板"
            XkResult.Type.TV -> "电视"
            XkResult.Type.CAR -> "车机"
            XkResult.Type.WATCH -> "手表"
            XkResult.Type.SCREEN -> "显示屏"
        }
    }

    fun getType(index: Int): XkResult.Type {
        // Index 0 and every index outside 1..6, including negatives and 7, fall back to PHONE;
        // getType(getTypeIndex()) gives back the original type for all seven types.
        return when (index) {
            1 -> XkResult.Type.LAPTOP
            2 -> XkResult.Type.PAD
            3 -> XkResult.Type.CAR
            4 -> XkResult.Type.SCREEN
            5 -> XkResult.Type.TV
            6 -> XkResult.Type.WATCH
            else -> XkResult.Type.PHONE
        }
    }

    fun hideKeyBoard(context: Context, view: View) {
        try {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Any exception, such as one from the service cast, is printed and swallowed, so
            // callers never see a failure.
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * 获取格式化后的时间
     * 格式：yyyy/MM/dd HH:mm
     */
    fun getFormattedTime(time: Long): String {
        // A new formatter is built on each call, so no instance is shared between threads; it uses
        // the default locale and time zone, and the same millis can show different text on devices
        // in different zones.
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm")
        return sdf.format(Date(time))
    }

    /**
     * 获取格式化后的日期
     * 格式：yyyy/MM/dd
     */
    fun getFormattedDateTime(time: Long): String {
        val sdf = SimpleDateFormat("yyyy/MM/dd")
        return sdf.format(Date(time))
    }

    /**
     * 格式化保留几位小数点
     */
    fun format(value: Double, count: Int): String {
        // Count 0 needs its own pattern because "0." would add a trailing point. DecimalFormat
        // rounds half-even, so format(2.5, 0) gives "2" and format(3.14159, 2) gives "3.14". A
        // negative count makes repeat throw.
        return if (count == 0) DecimalFormat("0").format(value)
        else DecimalFormat("0." + "0".repeat(count)).format(value)
    }

    fun saveBitmap(bitmap: Bitmap, path: String) {
        var fOut: FileOutputStream? = null
        try {
            fOut = FileOutputStream(path)
            // Writes JPEG at quality 100 and overwrites any existing file at path; a failure is
            // only printed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
            fOut.flush()
            fOut.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            fOut?.close()
            // The bitmap is recycled on success and on failure, so the caller must not draw or
            // reuse it after this call.
            bitmap.recycle()
        }
    }

    /**
     * 通知媒体库扫描文件
     */
    fun mediaCenterScanFile(mediaFilePath: String) {
        try {
            // Both the MIME type and the completion callback are null, so the scan runs without
            // notifying the caller when it finishes.
            MediaScannerConnection.scanFile(
                FrameworksApplication.instance, arrayOf(mediaFilePath),
                null, null
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * svg 转换为 jpg 储存
     */
    fun Context.convertSvgToJpg(name: String, targetFilePath:String) {
        var svg: SVG? = null
        try {
            // Reads from the app's assets folder; a parse or read failure leaves svg null and the
            // method returns without writing anything.
            svg = SVG.getFromAsset(assets, name)
        } catch (e: SVGParseException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        if (svg != null) {

            // The output is always 1024 by 1024 pixels, whatever size the SVG declares.
            val bitmap = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val picture = svg.renderToPicture()
            val drawable = PictureDrawable(picture)
            // PictureDrawable scales the picture to these bounds, so an SVG that is not square is
            // stretched to fill the square.
            drawable.setBounds(0, 0, 1024, 1024)
            drawable.draw(canvas)
            // 磁盘存储
            val file = File(targetFilePath)
            val out: FileOutputStream
            out = try {
                // Failing to open the target, for example a missing parent directory, prints the
                // error and returns before compressing.
                FileOutputStream(file)
            } catch (e: IOException) {
                e.printStackTrace()
                return
            }
            try {
                // Quality 90; JPEG stores no alpha channel, so transparency in the rendered SVG is
                // not kept.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    out.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 将 service 返回的时间 转换为毫秒值
     */
    fun formatServiceTime(time: String): Long {
        // XXX accepts an offset such as +08:00 or a literal Z after the seconds.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
        try {
            // If parsing fails or yields null, the current time is returned, so a caller cannot
            // tell a bad string from a timestamp of now.
            return sdf.parse(time)?.time ?: System.currentTimeMillis()
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return System.currentTimeMillis()

    }

    fun Boolean.isVisibility(): Int {
        // false maps to GONE rather than INVISIBLE, so the view also gives up its layout space.
        return if (this) View.VISIBLE else View.GONE
    }
}
