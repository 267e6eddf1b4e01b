/*
 * Shows one saved measurement report: the XkResult passed in the launching Intent supplies the
 * header icon, name and time, and its non-empty items fill a RecyclerView. A warning text under
 * the header has one phrase made clickable, which opens a feedback form in whatever app handles
 * web links. ResultAdapter binds each item row with its brightness, shutter speed and SVM, two
 * images, and a frequency band with a risk tip chosen from the measured frequency. The screen is
 * kept awake while this activity is shown.
 */
package com.xk.flash.camera.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.xk.flash.R
import com.xk.flash.camera.model.XkResult
import com.xk.flash.camera.model.XkResultItem
import com.xk.flash.framework.FrameworksActivity
import com.xk.flash.framework.utils.KtxUtils
import com.xk.flash.framework.utils.TextClickableSpan

class ResultActivity : FrameworksActivity() {
    /**
     * Assigned in onCreate from the Intent extra before any view reads it, so no other code may
     * touch it earlier.
     */
    private lateinit var xkResult: XkResult

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScreenAlwaysWaked(true)
        setContentView(R.layout.activity_result)
        // The key must match the one used in launch; without that extra, or with a different type,
        // this cast throws and the activity fails to open.
        xkResult = intent.getSerializableExtra("xk_result") as XkResult

        findViewById<TextView>(R.id.tv_title).text = "测试报告"
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_type).setImageResource(KtxUtils.getTypeIcon(xkResult.type))
        findViewById<ImageView>(R.id.iv_type).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        findViewById<TextView>(R.id.tv_create_name).text = xkResult.name
        findViewById<TextView>(R.id.tv_time).text = KtxUtils.getFormattedTime(xkResult.createTime)

        // A TextView only passes taps on to a ClickableSpan when a LinkMovementMethod is set, so
        // without this line the phrase below would not react.
        findViewById<TextView>(R.id.tv_warn).movementMethod = LinkMovementMethod()
        
        val text = "因App处于测试阶段，部分未适配机型存在结果错误的情况，您可以点此提交您的机型要求适配。\n" +
                "常见手机屏幕闪烁频率参考：荣耀90系列为3840Hz、华为MateX3内屏与外屏为1440Hz、iPhone13、14全系机型为480Hz。"

        val ss = SpannableStringBuilder(text)

        val searchText = "提交您的机型"
        // The span runs from the first occurrence of the phrase to its last character, so it
        // covers only those words inside the longer message.
        val start = text.indexOf(searchText)
        val end = start + searchText.length

        // The lambda runs when the phrase is tapped, and Color.WHITE is passed along with it.
        val clickableSpan = TextClickableSpan({
            openWebView("https://feedback.example/form/device-adaptation")
        }, Color.WHITE)

        ss.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.tv_warn).text = ss

        findViewById<RecyclerView>(R.id.rv_result).layoutManager = LinearLayoutManager(this)
        // Null entries and items whose hasSetData() returns false are dropped, so the list shows
        // only measurements that were filled in.
        val filteredList = xkResult.list.filterNotNull().filter {
            it.hasSetData()
        }
        val adapter = ResultAdapter(filteredList)
        findViewById<RecyclerView>(R.id.rv_result).adapter = adapter
    }

    /**
     * ACTION_VIEW on a parsed URI lets the system choose the app that opens the link.
     */
    private fun openWebView(url: String) {
        val uri: Uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    companion object {

        /**
         * The only path shown that fills the "xk_result" extra that onCreate reads, so callers
         * should open the screen through here.
         */
        fun launch(context: Context, xkResult: XkResult) {
            val intent = Intent(context, ResultActivity::class.java)
            intent.putExtra("xk_result", xkResult)
            context.startActivity(intent)
        }

    }

    /**
     * Holds the already filtered list and re-finds each view by id on every bind.
     */
    class ResultAdapter(val list: List<XkResultItem>) : RecyclerView.Adapter<ResultAdapter.ResultViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val itemView = inflater.inflate(R.layout.view_result, parent, false)
            return ResultViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
            val item = list[position]
            holder.itemView.findViewById<TextView>(R.id.tv_brightness).text = "${item.brightnessText}亮度"
            // The input photo goes to iv_photo and the output photo to iv_photo2, both loaded
            // through Glide with the item view as their lifecycle owner.
            Glide.with(holder.itemView).load(item.inputUrl).into(holder.itemView.findViewById<ImageView>(R.id.iv_photo))
            // The shutter value is shown as a fraction denominator, so a shutter of 250 reads
            // "1/250".
            holder.itemView.findViewById<TextView>(R.id.tv_shutter).text = "快门速度 1/${item.shutter}"
            // Each branch sets both strings. A freq of 1200 fails the 550 and 1000 tests and
            // passes the 1500 test, so it shows the 1440Hz band. Every value from 1000 up gets the
            // same risk tip, and only the band text differs.
            var freqTip: String
            var riskTip: String
            // Map the measured frequency to a typical panel band and a risk level
            if (item.freq < 550) {
                riskTip = "此频闪风险较高"
                freqTip = "240Hz - 480Hz"
            } else if (item.freq < 1000) {
                riskTip = "此频闪风险中等"
                freqTip = "720Hz"
            } else if (item.freq < 1500) {
                riskTip = "此频闪风险较低"
                freqTip = "1440Hz"
            } else if (item.freq < 2500) {
                riskTip = "此频闪风险较低"
                freqTip = "1920Hz -2160Hz"
            } else {
                riskTip = "此频闪风险较低"
                freqTip = "3840Hz"
            }
            holder.itemView.findViewById<AppCompatTextView>(R.id.tv_freq).text = "闪烁频率 ≈ $freqTip"
            holder.itemView.findViewById<TextView>(R.id.tv_svm).text = "SVM=${KtxUtils.format(item.svm, 1)}"
            holder.itemView.findViewById<AppCompatTextView>(R.id.tv_tip).text = riskTip
            Glide.with(holder.itemView).load(item.outputUrl).into(holder.itemView.findViewById<ImageView>(R.id.iv_photo2))
        }

        class ResultViewHolder(view: View) : RecyclerView.ViewHolder(view)

    }

}
