/*
 * Reuses the search-record layout as a screen with a back image and a visible save text. Tapping
 * save decodes a drawable resource, writes it as a timestamped JPEG under DCIM/Camera, has the
 * media scanner index it, and shows a toast.
 */
package com.xk.flash.main

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.xk.flash.R
import com.xk.flash.framework.FrameworksActivity
import com.xk.flash.framework.utils.KtxUtils
import com.xk.flash.framework.utils.KtxUtils.createDirectoryIfNeeded

class WechatActivity:FrameworksActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_record)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // The save text is hidden in the search screen that shares this layout.
        findViewById<TextView>(R.id.iv_save).visibility = View.VISIBLE
        findViewById<TextView>(R.id.iv_save).setOnClickListener {
            val bitmap = BitmapFactory.decodeResource(this.resources, R.drawable.notification_action_background)
            // The directory is created before the file name is appended, and the millisecond clock
            // keeps names from separate taps apart.
            val path = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)}/Camera".createDirectoryIfNeeded() + "/xk_${System.currentTimeMillis()}.jpg"
            KtxUtils.saveBitmap(bitmap, path)
            // Scanning the new file lets gallery apps list it.
            KtxUtils.mediaCenterScanFile(path)
            KtxUtils.toast(this, "已保存到系统相册")
        }
    }
}
