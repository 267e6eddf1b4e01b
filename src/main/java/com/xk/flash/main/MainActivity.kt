/*
 * Hosts a two-tab home screen with bottom-sheet-style overlays that slide in and out. The two tab
 * buttons swap between two long-lived fragments through displayFragment, which hides the current
 * one and adds or shows the target, while updateUI recolours the tab icons. The cover, block and
 * privacy panels move with ValueAnimators that run translationY between zero and an off-screen
 * offset. The cover and block panels share the isAnimation flag, so only one of their show or hide
 * animations can start at a time. A back press arms a two-second window in which a second back
 * press finishes the activity.
 */
package com.xk.flash.main

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope

import com.xk.flash.R
import com.xk.flash.camera.activity.CaptureActivity
import com.xk.flash.framework.FrameworksActivity
import com.xk.flash.framework.utils.KtxUtils
import com.xk.flash.framework.utils.KtxUtils.createDirectoryIfNeeded
import com.xk.flash.framework.utils.SharedPreferenceUtils

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : FrameworksActivity() {

    /**
     * Both fragments are created once per activity instance and reused, so switching tabs keeps
     * their state instead of recreating them.
     */
    private var mainFragment = MainFragment()
    private var explodeFragment = ExplodeFragment()
    /**
     * Null until the first displayFragment call in onCreate; updateUI treats null like the main
     * tab.
     */
    private var currentFragment: Fragment? = null
    /**
     * Shared guard for showCoverView, hideCoverView, showBlockView and hideBlockView;
     * hidePrivacyView does not check it.
     */
    private var isAnimation = false
    /**
     * Counts taps on iv_block; reset by showBlockView and after the fifth tap.
     */
    private var blockCount = 0

    /**
     * Non-null only during the two seconds after a first back press.
     */
    private var exitJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Clearing the bundle before super means no saved state reaches the superclass, so the
        // fragments held in the fields are the only ones added on a recreated activity.
        savedInstanceState?.clear()
        super.onCreate(savedInstanceState)
        window.navigationBarColor = Color.BLACK
        setContentView(R.layout.activity_main)
        findViewById<ImageView>(R.id.btn_start_record).setOnClickListener {
            val intent = Intent(this, CaptureActivity::class.java)
            startActivity(intent)
        }

        displayFragment(mainFragment)
        findViewById<ConstraintLayout>(R.id.btn_main).setOnClickListener {
            vibrate()
            displayFragment(mainFragment)
        }
        findViewById<ConstraintLayout>(R.id.btn_explode).setOnClickListener {
            vibrate()
            displayFragment(explodeFragment)
        }
        // 覆盖层
        findViewById<ConstraintLayout>(R.id.cover_view).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.cover_view).setOnClickListener {
            hideCoverView()
        }

        // 施工中覆盖层
        findViewById<ConstraintLayout>(R.id.cover_view2).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.cover_view2).setOnClickListener {
            hideBlockView()
        }
        // On every fifth tap the image and text change, and the counter goes back to zero so the
        // next five taps repeat this.
        findViewById<ImageView>(R.id.iv_block).setOnClickListener {
            blockCount++
            if (blockCount>=5) {
                findViewById<ImageView>(R.id.iv_block).setImageResource(R.drawable.ic_block2)
                findViewById<TextView>(R.id.tv_block).text = "前面的区域，以后再来探索吧！"
                blockCount = 0
            }
        }
        findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            finish()
        }

        // 是否同意隐私协议
        if (SharedPreferenceUtils.getBoolean("is_confirm_privacy", false)) {
            findViewById<ConstraintLayout>(R.id.tip_view).visibility = View.GONE
        } else {
            findViewById<ConstraintLayout>(R.id.tip_view).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
            SharedPreferenceUtils.setBoolean("is_confirm_privacy", true)
            hidePrivacyView()
        }
    }


    /**
     * Runs 0 to 1, so the QR container slides from its laid-out position down by translateY; both
     * views are set to GONE when the animation ends.
     */
    fun hideCoverView() {
        if (isAnimation)
            return
        isAnimation = true
        // The offset is half the second value from KtxUtils.getScreenSize plus half the container
        // height plus KtxUtils.dp(100), enough to push the centred panel past the bottom edge. For
        // example, values of 2000, 600 and 300 give 1000 + 300 + 300 = 1600.
        val translateY = KtxUtils.getScreenSize(this)[1] / 2 + findViewById<ConstraintLayout>(R.id.container_qr_code).height / 2 + KtxUtils.dp(100)
        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.addUpdateListener {
            val value = it.animatedValue as Float
            val viewShow = findViewById<ConstraintLayout>(R.id.container_qr_code)
            viewShow.translationY = value * translateY
        }
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.duration = 250
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                findViewById<ConstraintLayout>(R.id.cover_view).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_qr_code).visibility = View.GONE
                isAnimation = false
            }

            // A cancel also hides both views, but isAnimation is only cleared in onAnimationEnd.
            override fun onAnimationCancel(animation: Animator) {
                findViewById<ConstraintLayout>(R.id.cover_view).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_qr_code).visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        anim.start()
    }

    /**
     * Runs 1 to 0, the reverse of hideCoverView, so the panel rises from the off-screen offset
     * into place.
     */
    fun showCoverView(resId: Int) {
        if (isAnimation)
            return
        isAnimation = true
        // The click listener is rebound on each call so the save button always writes the image
        // currently passed in resId.
        findViewById<ImageView>(R.id.btn_qr_code).setOnClickListener {
            val imgBitmap = BitmapFactory.decodeResource(resources, resId)
            // The file goes under the public DCIM/Camera folder and is named with the current
            // epoch milliseconds, so each save gets a new name within that folder.
            val path = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)}/Camera".createDirectoryIfNeeded() + "/xk_${System.currentTimeMillis()}.jpg"
            KtxUtils.saveBitmap(imgBitmap, path)
            // Asks the media scanner to index the new file so it appears in the gallery.
            KtxUtils.mediaCenterScanFile(path)
            KtxUtils.toast(this, "已保存到系统相册")
        }
        findViewById<ImageView>(R.id.iv_qr_code).setImageResource(resId)
        val translateY = KtxUtils.getScreenSize(this)[1] / 2 + findViewById<ConstraintLayout>(R.id.container_qr_code).height / 2 + KtxUtils.dp(100)
        val anim = ValueAnimator.ofFloat(1f, 0f)
        anim.addUpdateListener {
            val value = it.animatedValue as Float
            val viewShow = findViewById<ConstraintLayout>(R.id.container_qr_code)
            viewShow.translationY = value * translateY
        }
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.duration = 250
        anim.addListener(object : Animator.AnimatorListener {
            // The views become visible only when the animation starts, after translationY has
            // moved them off-screen, so they do not flash in their final position first.
            override fun onAnimationStart(animation: Animator) {
                findViewById<ConstraintLayout>(R.id.cover_view).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.container_qr_code).visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                isAnimation = false
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        anim.start()
    }

    /**
     * Uses the same slide-down offset as the other hide methods on container_tip_view, and on end
     * hides only tip_view, the outer panel.
     */
    private fun hidePrivacyView() {
        val translateY = KtxUtils.getScreenSize(this)[1] / 2 + findViewById<ConstraintLayout>(R.id.container_tip_view).height / 2 + KtxUtils.dp(100)
        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.addUpdateListener {
            val value = it.animatedValue as Float
            val viewShow = findViewById<ConstraintLayout>(R.id.container_tip_view)
            viewShow.translationY = value * translateY
        }
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.duration = 250
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                findViewById<ConstraintLayout>(R.id.tip_view).visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

        })
        anim.start()
    }

    private fun updateUI() {
        // The explode icon is active only when a fragment is showing and it is not mainFragment;
        // otherwise the main icon is active.
        if (currentFragment != mainFragment && currentFragment != null) {
            findViewById<ImageView>(R.id.iv_main).setImageResource(R.drawable.ic_main)
            findViewById<ImageView>(R.id.iv_explode).setImageResource(R.drawable.ic_explode_active)
        } else {
            findViewById<ImageView>(R.id.iv_main).setImageResource(R.drawable.ic_main_active)
            findViewById<ImageView>(R.id.iv_explode).setImageResource(R.drawable.ic_explode)
        }
    }

    /**
     * Returning early on the same target makes repeated taps on the active tab do nothing beyond
     * the vibration.
     */
    private fun displayFragment(targetFragment: Fragment) {
        if (targetFragment == currentFragment)
            return

        // Running pending transactions first makes isAdded reflect earlier commits, so a quick tab
        // switch does not add the same fragment twice.
        supportFragmentManager.executePendingTransactions()
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        currentFragment?.let {
            transaction.hide(it)
        }
        // Each fragment is added only on its first display and is shown or hidden after that, so
        // its view is kept.
        if (!targetFragment.isAdded) {
            transaction.add(R.id.main_fragment_container, targetFragment)
            transaction.addToBackStack(null)
        } else {
            transaction.show(targetFragment)
        }
        // Allows the commit even after state has been saved, and the fragment change is lost if
        // the activity is then restored.
        transaction.commitAllowingStateLoss()
        currentFragment = targetFragment
        updateUI()
    }

    /**
     * The first press shows a toast and starts a 2000 ms coroutine in lifecycleScope; a second
     * press while exitJob is still set finishes the activity. After the delay exitJob is cleared,
     * so a later press starts the cycle again.
     */
    override fun onBackPressed() {
        if (exitJob == null) {
            exitJob = lifecycleScope.launch {
                KtxUtils.toast(this@MainActivity, "再次返回退出app")
                delay(2000)
                exitJob = null
            }
        } else {
            finish()
        }
    }

    private fun vibrate() {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator?
        vibrator?.let {
            if (it.hasVibrator()) {
                // One-shot pulse of 10 ms at amplitude 30 on the 1 to 255 scale, a light tick for
                // tab taps.
                val vibrationEffect = VibrationEffect.createOneShot(10, 30)
                it.vibrate(vibrationEffect)
            }
        }
    }

    /**
     * Same slide-down as hideCoverView, applied to the block container and cover_view2.
     */
    fun hideBlockView() {
        if (isAnimation)
            return
        isAnimation = true
        val translateY = KtxUtils.getScreenSize(this)[1] / 2 + findViewById<ConstraintLayout>(R.id.container_block_view).height / 2 + KtxUtils.dp(100)
        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.addUpdateListener {
            val value = it.animatedValue as Float
            val viewShow = findViewById<ConstraintLayout>(R.id.container_block_view)
            viewShow.translationY = value * translateY
        }
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.duration = 250
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                findViewById<ConstraintLayout>(R.id.cover_view2).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_block_view).visibility = View.GONE
                isAnimation = false
            }

            override fun onAnimationCancel(animation: Animator) {
                findViewById<ConstraintLayout>(R.id.cover_view2).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_block_view).visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        anim.start()
    }

    /**
     * Resets the tap counter and restores the first image and text, so changes made by five taps
     * on iv_block do not carry over to the next time the panel opens.
     */
    fun showBlockView() {
        if (isAnimation)
            return
        isAnimation = true
        blockCount = 0
        findViewById<ImageView>(R.id.btn_block).setOnClickListener {
            hideBlockView()
        }
        findViewById<ImageView>(R.id.iv_block).setImageResource(R.drawable.ic_block1)
        findViewById<TextView>(R.id.tv_block).text = "正在施工，请耐心等待哦～"
        val translateY = KtxUtils.getScreenSize(this)[1] / 2 + findViewById<ConstraintLayout>(R.id.container_block_view).height / 2 + KtxUtils.dp(100)
        val anim = ValueAnimator.ofFloat(1f, 0f)
        anim.addUpdateListener {
            val value = it.animatedValue as Float
            val viewShow = findViewById<ConstraintLayout>(R.id.container_block_view)
            viewShow.translationY = value * translateY
        }
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.duration = 250
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                findViewById<ConstraintLayout>(R.id.cover_view2).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.container_block_view).visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                isAnimation = false
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        anim.start()
    }

}
