/*
 * Shows one saved XkResult as a row of type icon, name and creation time, filling views inflated
 * from view_device.
 */
package com.xk.flash.main

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.xk.flash.R
import com.xk.flash.camera.model.XkResult
import com.xk.flash.framework.utils.KtxUtils

/**
 * One recent record on the main page: its type icon, name and time.
 */
class DeviceView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    init {
        // Inflating with attachToRoot true adds the layout beneath this view, so the findViewById
        // calls in setData can find its ids.
        LayoutInflater.from(context).inflate(R.layout.view_device, this, true)
    }

    /**
     * Looks each view up again on every call; the icon is chosen from data.type and the time text
     * is formatted from createTime.
     */
    fun setData(data: XkResult) {
        findViewById<ImageView>(R.id.iv_device_type).setImageResource(KtxUtils.getTypeIcon(data.type))
        findViewById<TextView>(R.id.tv_device_name).text = data.name
        findViewById<TextView>(R.id.tv_device_time).text = KtxUtils.getFormattedTime(data.createTime)
    }
}
