/*
 * Inflates a panel of image buttons and wires each one to open something outside this screen. Some
 * buttons launch other apps through view intents bound to one package, two ask the hosting
 * MainActivity to overlay a QR-code drawable, one opens a web URL, and one starts PrivacyActivity.
 * Each app launcher checks with the package manager first, then falls back to a toast or, in one
 * case, to a second app.
 */
package com.xk.flash.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.xk.flash.R
import com.xk.flash.framework.utils.KtxUtils

class ExplodeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_explode, container, false)
    }

    /**
     * requireView() returns the view just inflated, since onCreateView has already run by now.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.explode_bilibili).setOnClickListener {
            openBilibili()
        }

        requireView().findViewById<ImageView>(R.id.iv_tb).setOnClickListener {
            openTb()
        }

        requireView().findViewById<ImageView>(R.id.iv_tictok).setOnClickListener {
            openDouyin()
        }

        // The cast requires that MainActivity hosts this fragment; any other host throws
        // ClassCastException.
        requireView().findViewById<ImageView>(R.id.iv_shop).setOnClickListener {
            (activity as MainActivity).showCoverView(R.drawable.qr_code_shop)
        }

        requireView().findViewById<ImageView>(R.id.explode_flash).setOnClickListener {
            // No package is set, so the system chooses whichever app handles this URL.
            openWebView("https://www.dxomark.cn/flicker-the-display-affliction/")
        }

        requireView().findViewById<ImageView>(R.id.iv_chat).setOnClickListener {
            (activity as MainActivity).showCoverView(R.drawable.qr_code_lihai)
        }

        requireView().findViewById<ImageView>(R.id.iv_privacy).setOnClickListener {
            startActivity(Intent(requireActivity(), PrivacyActivity::class.java))
        }

    }


    private fun openBilibili() {
        val bilibiliId = "100000001"
        val uri = Uri.parse("bilibili://space/$bilibiliId")

        // setPackage limits resolution to this one package, so resolveActivity below returns null
        // when it is not installed.
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage("tv.danmaku.bili")
        }

        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            startActivity(intent)
        } else {
            KtxUtils.toast(requireActivity(), "请安装B站客户端")
        }
    }

    private fun openTb() {
        val customUri = "https://shop.m.taobao.com/shop/shop_index.htm?shop_id=200000002" // 淘宝店铺主页

        val uri = Uri.parse(customUri)

        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage("com.taobao.taobao")
        }

        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            startActivity(intent)
        } else {
            KtxUtils.toast(requireActivity(), "请安装淘宝客户端")
        }
    }

    private fun openDouyin() {
        val douyinId = "3000000000000003"
        val uri = Uri.parse("snssdk1128://user/profile/$douyinId")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage("com.ss.android.ugc.aweme")
        }

        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            startActivity(intent)
        } else {
            // If the first app is missing, the same profile id is tried in a second package with
            // its own scheme before the toast is shown.
            openDouyinLite()
        }
    }

    private fun openDouyinLite() {
        val douyinId = "3000000000000003"
        val uri = Uri.parse("snssdk2329://user/profile/$douyinId")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage("com.ss.android.ugc.aweme.lite")
        }

        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            startActivity(intent)
        } else {
            KtxUtils.toast(requireActivity(), "请安装抖音客户端")
        }
    }

    /**
     * Leaves the choice of handler for the parsed URL entirely to the system.
     */
    private fun openWebView(url: String) {
        val uri = Uri.parse(url)
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }


}
