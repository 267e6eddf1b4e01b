/*
 * Runs a camera screen that previews through a TextureView, captures a photo into the app's DCIM
 * files folder and runs CaptureViewModel.handlePath on it. It also lets the user fill three
 * brightness slots of an XkResult before saving it and opening ResultActivity. The camera opens in
 * onCreate when permission is already held, or in onRequestPermissionsResult once it is granted.
 * Binding waits for the preview Surface, which PreviewSurfaceTextureListener makes and onResume
 * reuses, and onPause unbinds it. State flows one way: click handlers call the view model, and the
 * observer on captureViewModel.state redraws the buttons, title, shutter range and the three
 * thumbnails through updateSingleView.
 */
package com.xk.flash.camera.activity

import android.Manifest
import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.SimpleAdapter
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.xk.flash.R
import com.xk.flash.camera.XkFlashJNI
import com.xk.flash.camera.model.XkResult
import com.xk.flash.camera.model.XkResultItem
import com.xk.flash.camera.viewmodel.CaptureViewModel
import com.xk.flash.framework.FrameworksActivity
import com.xk.flash.framework.FrameworksApplication
import com.xk.flash.framework.utils.DBHelper
import com.xk.flash.framework.utils.KtxUtils

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CaptureActivity : FrameworksActivity() {

    /**
     * CAMERA_ID goes to both openCamera and getSupportPreviewSize, so both calls use the same
     * camera id. REQUEST_CAMERA_PERMISSION ties the request in checkPermissions to its result.
     */
    companion object {
        const val REQUEST_CAMERA_PERMISSION = 101
        const val CAMERA_ID = 0
    }

    /**
     * Held so that onDestroy can disable it; it runs from onCreate until then.
     */
    private var orientationEventListener: OrientationEventListener? = null
    /**
     * Built straight from the application factory, so each activity instance gets its own view
     * model rather than one kept by a ViewModelProvider across recreation; onDestroy calls its
     * destroy().
     */
    val captureViewModel by lazy {
        ViewModelProvider.AndroidViewModelFactory.getInstance(FrameworksApplication.instance)
            .create(CaptureViewModel::class.java)
    }
    /**
     * Preview Surface set in onSurfaceTextureAvailable and cleared in onSurfaceTextureDestroyed;
     * while it is null, onResume skips bindCamera.
     */
    private var surface: Surface? = null
    /**
     * Hides the capture hint after three seconds; it is cancelled when a new hint starts or the
     * brightness panel opens.
     */
    private var showToastJob: Job? = null
    /**
     * Set once the result starts saving and never cleared, so later taps on btn_show_result are
     * ignored while the activity finishes.
     */
    private var addResultJob: Job? = null
    /**
     * The three thumbnail views from initImagesView, in slot order; each view's tag holds its slot
     * index, 0 to 2.
     */
    private val viewList = ArrayList<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setFullScreen(true)
        this.setScreenAlwaysWaked(true)
        //監聽裝置的方向
        orientationEventListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            private var deviation = 10

            // Maps the sensor angle to a rotation 90 degrees past the nearest right angle,
            // allowing 10 degrees either side. For example, 95 falls in 80..100 and gives 180, 355
            // matches the 360 check and gives 90, and 45 or any unmatched angle falls through to
            // the default 90.
            override fun onOrientationChanged(orientation: Int) {
                if (isAngleInRange(orientation, 0, deviation) || isAngleInRange(orientation, 360, deviation)) {
                    captureViewModel.rotation = 0 + 90
                } else if (isAngleInRange(orientation, 90, deviation)) {
                    captureViewModel.rotation = 90 + 90
                } else if (isAngleInRange(orientation, 180, deviation)) {
                    captureViewModel.rotation = 180 + 90
                } else if (isAngleInRange(orientation, 270, deviation)) {
                    captureViewModel.rotation = 270 + 90
                } else {
                    captureViewModel.rotation = 0 + 90
                }
            }

            // Both ends are inclusive, so with standard 90 and deviation 10 the range is 80 to
            // 100.
            private fun isAngleInRange(angle: Int, standard: Int, deviation: Int): Boolean {
                return angle >= standard - deviation && angle <= standard + deviation
            }
        }
        orientationEventListener?.enable()
        setContentView(R.layout.activity_capture)
        // The camera is bound from this listener once the texture exists, not from onCreate.
        findViewById<TextureView>(R.id.capture_texture_view).surfaceTextureListener = PreviewSurfaceTextureListener()
        findViewById<AppCompatSeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is passed on unchanged as the shutter value; its upper limit is set
                // from maxShutter in the state observer.
                captureViewModel.setShutter(progress.toLong())
                findViewById<TextView>(R.id.tv_shutter).text = progress.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        findViewById<ImageView>(R.id.btn_capture).setOnClickListener {
            // When capture is disabled, a tap shows a hint instead of taking a photo.
            if (captureViewModel.isTakePictureEnable) {
                // Named by the current time in milliseconds, so each capture gets its own file in
                // the app-specific DCIM folder.
                val imageFile = File(getExternalFilesDir(Environment.DIRECTORY_DCIM), "${System.currentTimeMillis()}.jpg")
                Log.d("ldh", imageFile.absolutePath)
                captureViewModel.takePicture(imageFile.absolutePath, object : CaptureViewModel.ICaptureListener {
                    override fun onCaptured(errorCode: Int) {
                        // The callback moves to the main thread, so handlePath runs there and its
                        // duration is logged.
                        lifecycleScope.launch(Dispatchers.Main) {
                            val result = imageFile.parent
                            // The output sits beside the input with a suffix added; for 123.jpg it
                            // is 123_output.jpg.
                            val fileName = imageFile.name.replace(".jpg", "_output.jpg")
                            val outputFile = File(result, fileName)
                            val st = System.currentTimeMillis()
                            val handlePathErrorCode = captureViewModel.handlePath(imageFile.absolutePath, outputFile.absolutePath)
                            Log.d("ldh", "handlePath cost ${System.currentTimeMillis() - st}ms")
                            // Only the four listed codes raise a toast, and both screen codes
                            // share one message; any other code shows nothing.
                            val toastText = when (handlePathErrorCode) {
                                XkFlashJNI.ERROR_PATH_NULL -> {
                                    "输入或输出路径为空"
                                }

                                XkFlashJNI.ERROR_READ_PHOTO -> {
                                    "读取照片失败"
                                }

                                XkFlashJNI.ERROR_FIND_SCREEN -> {
                                    "未找到屏幕"
                                }

                                XkFlashJNI.ERROR_FIND_SCREEN_SMALL -> {
                                    "未找到屏幕"
                                }

                                else -> {
                                    null
                                }
                            }
                            if (toastText != null) {
                                KtxUtils.toast(this@CaptureActivity, toastText)
                            }
                        }
                    }
                })
            } else {
                // When isNotShowToast is set, the tap does nothing at all.
                if (captureViewModel.isNotShowToast) {
                } else {
                    // Cancelling the running job restarts the window, so repeated taps keep the
                    // hint up until three seconds after the last one.
                    showToastJob?.cancel()
                    showToastJob = lifecycleScope.launch {
                        findViewById<TextView>(R.id.toast_view).visibility = View.VISIBLE
                        delay(3000)
                        findViewById<TextView>(R.id.toast_view).visibility = View.GONE
                    }
                }
            }
        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            this@CaptureActivity.finish()
        }
        findViewById<ImageView>(R.id.iv_info).setOnClickListener {
            startActivity(Intent(this@CaptureActivity, InfoActivity::class.java))
        }
        // Goes through onBackPressed so that an open info group is hidden.
        findViewById<ImageView>(R.id.iv_close_info).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageView>(R.id.iv_create_confirm).setOnClickListener {
            val index = findViewById<AppCompatSpinner>(R.id.spinner_create).selectedItemPosition
            val name = findViewById<AppCompatEditText>(R.id.et_create).text.toString()
            // A blank name creates nothing and only shows a toast. The spinner position picks the
            // type through KtxUtils.getType, so it depends on the row order built in initSpinner.
            if (name.isNotBlank()) {
                captureViewModel.createXkResult(KtxUtils.getType(index), name, System.currentTimeMillis())
                KtxUtils.hideKeyBoard(this@CaptureActivity, findViewById<ImageView>(R.id.iv_create_confirm))
            } else {
                KtxUtils.toast(this@CaptureActivity, "请输入名称")
            }
        }
        findViewById<ConstraintLayout>(R.id.group_create).setOnClickListener {
            KtxUtils.hideKeyBoard(this@CaptureActivity, it)
        }
        initSpinner()
        // Tapping the dimmed backdrop closes the brightness panel without saving a level.
        findViewById<ConstraintLayout>(R.id.brightness_shadow_view).setOnClickListener {
            hideBrightnessView()
        }
        findViewById<ImageView>(R.id.btn_show_result).setOnClickListener {
            // Stops a second save from starting while the first one runs or the activity is
            // finishing.
            if (addResultJob != null) {
                return@setOnClickListener
            }
            // Nothing happens while xkResultForShow is null. Otherwise the result is saved first,
            // then ResultActivity opens, then this activity finishes.
            captureViewModel.xkResultForShow?.let { xkResult ->
                addResultJob = lifecycleScope.launch {
                    DBHelper.addXkResult(xkResult)
                    ResultActivity.launch(this@CaptureActivity, xkResult)
                    finish()
                }
            }
        }
        // Fills viewList before the state observer below is registered, so the first render
        // reaches all three thumbnails.
        initImagesView()
        findViewById<ImageView>(R.id.btn_shutter).setOnClickListener {
            // Toggles the shutter seek bar group between shown and gone.
            if (findViewById<ConstraintLayout>(R.id.seek_group).visibility == View.GONE) {
                findViewById<ConstraintLayout>(R.id.seek_group).visibility = View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.seek_group).visibility = View.GONE
            }
        }
        // showBrightnessView reads tab positions 0, 1 and 2 as brightness 0, 50 and 100, so the
        // order of these tabs matters.
        findViewById<TabLayout>(R.id.num_tab).newTab().also {
            it.text = "低"
            findViewById<TabLayout>(R.id.num_tab).addTab(it)
        }
        findViewById<TabLayout>(R.id.num_tab).newTab().also {
            it.text = "中"
            findViewById<TabLayout>(R.id.num_tab).addTab(it)
        }
        findViewById<TabLayout>(R.id.num_tab).newTab().also {
            it.text = "高"
            findViewById<TabLayout>(R.id.num_tab).addTab(it)
        }
        // Redraws the whole screen from each new state. With no current result the screen is in
        // creation mode: the create form shows, the title is empty and all thumbnails are blanked.
        // Otherwise the result's name is shown and each thumbnail gets the list item at its own
        // index.
        captureViewModel.state.observe(this@CaptureActivity) {
            val selectIndex = it.selectIndex
            run {
                if (captureViewModel.isTakePictureEnable) {
                    findViewById<ImageView>(R.id.btn_capture).setImageResource(R.drawable.btn_capture_enable)
                } else {
                    findViewById<ImageView>(R.id.btn_capture).setImageResource(R.drawable.btn_capture_disable)
                }
                findViewById<TextView>(R.id.tv_shutter_max).text = it.maxShutter.toString()
                // Setting max here keeps the seek bar range and its label in step with the state's
                // maxShutter.
                findViewById<AppCompatSeekBar>(R.id.seek_bar).max = it.maxShutter
            }
            val xkResult = it.xkResult
            if (xkResult == null) {
                findViewById<ImageView>(R.id.btn_shutter).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.group_create).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_info).visibility = View.GONE
                findViewById<TextView>(R.id.tv_title).text = ""
                findViewById<ImageView>(R.id.btn_show_result).visibility = View.GONE
                viewList.forEach {
                    updateSingleView(it, null, null, selectIndex)
                }
            } else {
                findViewById<ImageView>(R.id.btn_shutter).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.group_create).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_info).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_title).text = xkResult.name
                // The result button is hidden only when the list has no item with data. A null
                // list yields null rather than 0, so the button shows in that case too.
                if (xkResult.list?.filter { item ->
                        item?.hasSetData() == true
                    }?.count() == 0) {
                    //沒有设置的item
                    findViewById<ImageView>(R.id.btn_show_result).visibility = View.GONE
                } else {
                    //有设置的item
                    findViewById<ImageView>(R.id.btn_show_result).visibility = View.VISIBLE
                }
                // Index i of the result list feeds the view in slot i.
                viewList.forEachIndexed { index, view ->
                    val thumbItem: XkResultItem? = xkResult.list?.get(index)
                    updateSingleView(view, xkResult, thumbItem, selectIndex)
                }
            }
        }
        // Without camera permission, the camera is opened from `onRequestPermissionsResult`
        // instead, once the user grants it.
        if (ActivityCompat.checkSelfPermission(
                this@CaptureActivity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            captureViewModel.openCamera(this@CaptureActivity, CAMERA_ID)
        } else {
            checkPermissions()
        }
    }

    /**
     * Shows the check mark only on the selected slot, and only when that slot has an item. With no
     * result the slot is blanked and given an empty click listener that replaces any earlier one.
     * With a result, a missing item shows the plus sign, and the image loads from inputUrl only
     * once hasSetData is true.
     */
    private fun updateSingleView(view: View, xkResult: XkResult?, xkResultItem: XkResultItem?, selectIndex: Int) {
        if (view.tag as Int == selectIndex && xkResultItem != null) {
            view.findViewById<ImageView>(R.id.iv_select).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.iv_select).visibility = View.GONE
        }
        if (xkResult == null) {
            view.findViewById<ImageView>(R.id.iv_plus).visibility = View.GONE
            Glide.with(this@CaptureActivity).load(R.color.transparent).into(view.findViewById<ImageView>(R.id.iv_image))
            view.findViewById<TextView>(R.id.tv_brightness).text = ""
            view.setOnClickListener { }
        } else {
            if (xkResultItem != null) {
                view.findViewById<ImageView>(R.id.iv_plus).visibility = View.GONE
                view.findViewById<TextView>(R.id.tv_brightness).text = xkResultItem.brightnessText
            } else {
                view.findViewById<ImageView>(R.id.iv_plus).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.tv_brightness).text = ""
            }
            if (xkResultItem == null || xkResultItem.hasSetData() == false) {
                //还没设置xkResultItem
                Glide.with(this@CaptureActivity).load(R.color.transparent).into(view.findViewById<ImageView>(R.id.iv_image))
            } else {
                //已经设置xkResultItem
                Glide.with(this@CaptureActivity).load(xkResultItem.inputUrl).into(view.findViewById<ImageView>(R.id.iv_image))
            }
            // The tag supplies the slot index that updateBrightness will receive.
            view.setOnClickListener {
                showBrightnessView(it.tag as Int)
            }
        }
    }

    /**
     * Builds spinner rows from the create_type names, paired by index with the seven icons. The
     * array must therefore have at most seven entries, in the order KtxUtils.getType expects.
     */
    private fun initSpinner() {
        val list = ArrayList<Map<String, Any>>()
        val names = baseContext.resources.getStringArray(R.array.create_type)
        val icons = arrayOf(
            R.drawable.ic_phone,
            R.drawable.ic_laptop,
            R.drawable.ic_pad,
            R.drawable.ic_car,
            R.drawable.ic_screen,
            R.drawable.ic_tv,
            R.drawable.ic_watch,
        )
        for (i in names.indices) {
            val map = HashMap<String, Any>()
            map["name"] = names[i]
            map["icon"] = icons[i]
            list.add(map)
        }
        // SimpleAdapter binds each map's name to tv_name and its drawable id to iv_icon, for both
        // the closed view and the drop-down rows.
        val adapter = SimpleAdapter(
            this,
            list,
            R.layout.item_spinner,
            arrayOf(
                "name",
                "icon"
            ),
            intArrayOf(
                R.id.tv_name,
                R.id.iv_icon
            )
        )
        adapter.setDropDownViewResource(R.layout.item_spinner)
        findViewById<AppCompatSpinner>(R.id.spinner_create).adapter = adapter
        findViewById<AppCompatSpinner>(R.id.spinner_create).setSelection(0)
    }

    /**
     * Lays three square slots side by side in image_container, sized from the screen width. Slot i
     * starts at i times the slot width plus the KtxUtils.dp(57) gap. For example, with a width of
     * 1080 and KtxUtils.dp(190) returning 570, each slot is 170 wide.
     */
    private fun initImagesView() {
        val screenWidth = KtxUtils.getScreenSize(this@CaptureActivity)[0]
        val imageWidth = (screenWidth - KtxUtils.dp(190)) / 3
        for (i in 0..2) {
            val imageView = LayoutInflater.from(this@CaptureActivity).inflate(R.layout.item_image, null, false)
            // The tag is the slot index read back by updateSingleView and by the click handler.
            imageView.tag = i
            FrameLayout.LayoutParams(
                imageWidth, imageWidth
            ).also {
                it.marginStart = i * (imageWidth + KtxUtils.dp(57))
                findViewById<FrameLayout>(R.id.image_container).addView(imageView, it)
            }
            viewList.add(imageView)
        }
    }

    /**
     * Slides the panel down by its own height over 150 ms and hides the backdrop at once. The
     * panel stays VISIBLE and is only moved out of view, which showBrightnessView relies on when
     * it slides it back.
     */
    private fun hideBrightnessView() {
        findViewById<ConstraintLayout>(R.id.brightness_view).post {
            findViewById<ConstraintLayout>(R.id.brightness_shadow_view).visibility = View.GONE
            ValueAnimator.ofFloat(0f, 1f).also {
                it.duration = (3 * 50).toLong()
                it.addUpdateListener { animation ->
                    val value = animation.animatedValue as Float
                    findViewById<ConstraintLayout>(R.id.brightness_view).translationY = findViewById<ConstraintLayout>(R.id.brightness_view).height * value
                }
            }.start()
        }
    }

    /**
     * Opens the panel for one slot. It cancels and hides the capture hint, rebinds the confirm
     * button to this slot's index, then slides the panel from its own height back to zero over 150
     * ms.
     */
    private fun showBrightnessView(index: Int) {
        findViewById<ConstraintLayout>(R.id.brightness_view).post {
            showToastJob?.cancel()
            findViewById<TextView>(R.id.toast_view).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_brightness_confirm).setOnClickListener {
                // Tab 0 gives 0 and tab 1 gives 50; tab 2, and no selected tab (-1), give 100.
                val brightness = when (findViewById<TabLayout>(R.id.num_tab).selectedTabPosition) {
                    0 -> {
                        0
                    }

                    1 -> {
                        50
                    }

                    else -> {
                        100
                    }
                }
                captureViewModel.updateBrightness(index, brightness)
                hideBrightnessView()
            }
            findViewById<ConstraintLayout>(R.id.brightness_shadow_view).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.brightness_view).visibility = View.VISIBLE
            ValueAnimator.ofFloat(1f, 0f).also {
                it.duration = (3 * 50).toLong()
                it.addUpdateListener { animation ->
                    val value = animation.animatedValue as Float
                    findViewById<ConstraintLayout>(R.id.brightness_view).translationY = findViewById<ConstraintLayout>(R.id.brightness_view).height * value
                }
            }.start()
        }
    }

    private fun checkPermissions() {
        ActivityCompat.requestPermissions(
            this@CaptureActivity,
            arrayOf(Manifest.permission.CAMERA),
            REQUEST_CAMERA_PERMISSION,
        )
    }

    /**
     * Opens the camera only for this request code and only when the first result is a grant. A
     * cancelled request with empty arrays passes the size check, but firstOrNull then gives null,
     * so nothing opens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSION && permissions.size == grantResults.size
            && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            captureViewModel.openCamera(this@CaptureActivity, CAMERA_ID)
        }
    }

    /**
     * Unbinding is skipped without the permission, since this screen opens the camera only when it
     * is granted.
     */
    override fun onPause() {
        super.onPause()
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            captureViewModel.unBindCamera()
        }
    }

    /**
     * On first start the surface is still null, so binding waits for onSurfaceTextureAvailable.
     * After a pause, it rebinds to the surface that is still held.
     */
    override fun onResume() {
        super.onResume()
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (surface != null) {
                captureViewModel.bindCamera(surface!!)
            }
        }
    }

    /**
     * Calls destroy on the view model and stops the orientation updates started in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        captureViewModel.destroy()
        orientationEventListener?.disable()
    }

    /**
     * Back first closes the info group if it is visible, and only otherwise leaves the screen.
     */
    override fun onBackPressed() {
        if (findViewById<Group>(R.id.group_info).visibility == View.VISIBLE) {
            findViewById<Group>(R.id.group_info).visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Ties camera binding to the lifetime of the preview texture.
     */
    private inner class PreviewSurfaceTextureListener : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }

        /**
         * Unbinds the camera before the surface is released. Returning true lets the TextureView
         * release the SurfaceTexture itself.
         */
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            captureViewModel.unBindCamera()
            // The `Surface` made on the texture goes with it; a new texture brings a new one.
            this@CaptureActivity.surface?.release()
            this@CaptureActivity.surface = null
            return true
        }

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            // The buffer size is set before the Surface is made, so the preview frames come at the
            // size the view model reports for CAMERA_ID.
            val previewSize = captureViewModel.getSupportPreviewSize(CAMERA_ID)
            surface.setDefaultBufferSize(previewSize.width, previewSize.height)
            this@CaptureActivity.surface = Surface(surface)
            if (this@CaptureActivity.surface != null) {
                captureViewModel.bindCamera(this@CaptureActivity.surface!!)
            }
        }
    }
}
