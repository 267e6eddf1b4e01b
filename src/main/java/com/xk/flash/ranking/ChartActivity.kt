/*
 * Shows a full-screen chart screen that reads a serialized RankingItem list from the launching
 * intent, closes when the back image is tapped, and fills two axis containers with small white
 * text labels. Each label builder posts its work to its container, so the container's measured
 * height or width is known when margins are computed from it. The vertical axis gets eleven labels
 * from 5 down to 0, and the horizontal axis gets three powers of ten.
 */
package com.xk.flash.ranking

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.xk.flash.R
import com.xk.flash.framework.FrameworksActivity
import com.xk.flash.framework.utils.KtxUtils

class ChartActivity : FrameworksActivity() {
    private var colors = arrayListOf(
        Color.parseColor("#C7DFCA")
    )

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreen(true)
        setContentView(R.layout.activity_chart)
        // The extra must hold a List of RankingItem; if the extra is missing, the cast to a
        // non-null List throws.
        val data = intent.getSerializableExtra("data") as List<RankingItem>
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        initCoorSvm()
        initCoorNit()
    }

    private fun initCoorSvm() {
        findViewById<LinearLayout>(R.id.svm_coordinates).post {
            val coordinates = arrayListOf("5", "4.5", "4", "3.5", "3", "2.5", "2", "1.5", "1", "0.5", "0")
            val size = coordinates.size
            if (size > 0) {
                for ((index, item) in coordinates.withIndex()) {
                    val textView = TextView(this@ChartActivity)
                    textView.setTextColor(getColor(R.color.white))
                    textView.textSize = 6.0f
                    textView.text = item
                    textView.gravity = Gravity.CENTER
                    // With 11 labels each dp(10) tall, every label after the first gets a top
                    // margin of (height − 11 × dp(10)) / 10, so ten equal gaps fill the leftover
                    // height; integer division drops any remainder.
                    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, KtxUtils.dp(10))
                    // spread the labels evenly over the axis height
                    params.topMargin = if (index == 0) 0 else (findViewById<LinearLayout>(R.id.svm_coordinates).height - (size * KtxUtils.dp(10))) / (size - 1)
                    textView.layoutParams = params
                    findViewById<LinearLayout>(R.id.svm_coordinates).addView(textView)
                }
            }
        }
    }

    private fun initCoorNit() {
        findViewById<LinearLayout>(R.id.nit_coordinates).post {
            val coordinates = arrayListOf("10\u00b9", "10\u00b2", "10\u00b3")
            val size = coordinates.size
            if (size > 0) {
                for ((index, item) in coordinates.withIndex()) {
                    val textView = TextView(this@ChartActivity)
                    textView.setTextColor(getColor(R.color.white))
                    textView.textSize = 6.0f
                    textView.text = item
                    textView.gravity = Gravity.CENTER
                    // Unlike the vertical axis, every one of the 3 labels, including the first,
                    // gets a start margin of (width − 3 × dp(20)) / 3, so one gap sits before each
                    // label.
                    val params = LinearLayout.LayoutParams(KtxUtils.dp(20), ViewGroup.LayoutParams.MATCH_PARENT)
                    // spread the labels evenly over the axis width
                    params.marginStart = (findViewById<LinearLayout>(R.id.nit_coordinates).width - (size * KtxUtils.dp(20))) / (size)
                    textView.layoutParams = params
                    findViewById<LinearLayout>(R.id.nit_coordinates).addView(textView)
                }
            }
        }
    }
}
