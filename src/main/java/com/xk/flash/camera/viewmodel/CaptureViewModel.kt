/*
 * Holds the camera session and a list of result slots, and publishes both as an immutable UIState
 * through LiveData. openCamera creates the CameraInstance and then runs any bind or unbind job
 * that bindCamera or unBindCamera queued before the instance existed. The shutter value is cached
 * and sent to the camera only once opening succeeds. updateBrightness and handlePath both copy the
 * slot list, replace one slot and post a new state, and handlePath also runs native processing
 * with the cached shutter.
 */
package com.xk.flash.camera.viewmodel

import android.content.Context
import android.util.Size
import android.view.Surface
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.xk.flash.camera.XkFlashJNI
import com.xk.flash.camera.model.XkResult
import com.xk.flash.camera.model.XkResultItem
import com.xk.flash.framework.utils.CameraInstance
import com.xk.flash.framework.utils.Logger

class CaptureViewModel : ViewModel() {
    /**
     * maxShutter keeps 6000 until a successful open replaces it with the camera's reported
     * maximum.
     */
    data class UIState(var xkResult: XkResult? = null, var selectIndex: Int = 0,var maxShutter:Int=6000)

    interface ICaptureListener {
        fun onCaptured(errorCode: Int)
    }

    private var isDestroy: Boolean = false;

    private var bindSurfaceJob: (() -> Unit)? = null
    private var unBindSurfaceJob: (() -> Unit)? = null

    private var cameraInstance: CameraInstance? = null
    private var isOpened = false
    /**
     * Cached so that a value set before the camera opens is applied in onOpenSuccess and passed to
     * the native run.
     */
    private var shutter: Long = 4000L
    private var xkFlashJNI = XkFlashJNI()
    private val _state = MutableLiveData(UIState())
    val state: LiveData<UIState> = _state
    fun openCamera(context: Context, cameraId: Int) {
        cameraInstance = CameraInstance(context, cameraId, object : CameraInstance.CameraInfoCallback {
            override fun onOpenSuccess() {
                isOpened = true
                // Applies the cached value now, because setShutter only stored it while isOpened
                // was false.
                setShutter(shutter)

                // postValue may be called from any thread, and the copy reaches observers later on
                // the main thread.
                _state.postValue(_state.value?.copy(
                    maxShutter = cameraInstance?.getMaxShutter() ?: 6000,))

            }

            override fun onOpenError() {
                isOpened = false
            }
        })


        // Queued jobs run in a fixed order, binding first and unbinding second, and each is
        // cleared so it runs only once.
        bindSurfaceJob?.invoke()
        bindSurfaceJob = null

        unBindSurfaceJob?.invoke()
        unBindSurfaceJob = null;
    }

    var rotation = 0
        set(rotation) {
            field = rotation
            // With no instance yet, the rotation is only stored in the field.
            cameraInstance?.setRotation(rotation)
        }

    fun bindCamera(surface: Surface) {
        if (cameraInstance == null) {
            // Deferred until the camera instance exists
            bindSurfaceJob = {
                bindSurfaceJob = null
                cameraInstance?.openCamera(surface)
            }
        } else {
            cameraInstance?.openCamera(surface)
        }
    }

    fun unBindCamera() {
        // Unbinding does nothing until an open has succeeded.
        if (!isOpened) {
            return;
        }
        if (cameraInstance == null) {
            unBindSurfaceJob = {
                unBindSurfaceJob = null
                cameraInstance?.closeCamera(false)
            }
        } else {
            cameraInstance?.closeCamera(false)
        }
    }

    fun setShutter(shutter: Long) {
        this.shutter = shutter;
        if (isOpened) {
            cameraInstance?.setShutter(shutter)
        }

    }

    fun takePicture(path: String, listener: ICaptureListener) {
        if (isOpened) {
            // The listener gets the callback's second argument as its errorCode, and nothing is
            // called when the camera is not open.
            cameraInstance?.startCapture(path) { _, index ->
                listener.onCaptured(index)
            }
        }
    }

    val isTakePictureEnable: Boolean get() {
        if (isOpened) {
            // This is true only when the camera is open and the selected slot holds an item.
            return (state.value?.xkResult != null
                    && state.value?.xkResult?.list?.get(state.value?.selectIndex ?: 0) != null)
        }
        return false
    }

    val isNotShowToast: Boolean get() {
        if (isOpened) {
            return (state.value?.xkResult == null)
        }
        return true //不符合条件即不提示
    }

    val xkResultForShow: XkResult?
        get() = state.value?.xkResult

    fun createXkResult(type: XkResult.Type, name: String, createTime: Long) {
        val new = XkResult(type,name,createTime, false)
        // setValue must be called on the main thread.
        _state.value = _state.value?.copy(xkResult = new)
    }

    fun updateBrightness(index: Int, brightness: Int) {
        var oldList = ArrayList<XkResultItem?>()
        // With no result list it starts from three empty slots. For example, updateBrightness(1,
        // 70) gives [null, item(70), null] with selectIndex 1. If xkResult is null, new is also
        // null, so only selectIndex changes.
        oldList.addAll(state.value?.xkResult?.list ?: arrayListOf(null, null, null))
        oldList[index] = XkResultItem(brightness, 0, 0.0, 0.0, "", "")
        var new = state.value?.xkResult?.copy(list = oldList)
        _state.value = _state.value?.copy(xkResult = new, selectIndex = index)
    }

    fun handlePath(path: String,outputPath:String): Int {
        // A nonzero result goes back to the caller unchanged and leaves the state untouched.
        var result = xkFlashJNI.run(shutter.toInt(), path,outputPath)
        // Only a successful run has a result of its own; the object keeps the previous one.
        val data = if (result == 0) xkFlashJNI.xkFlashResult else null
        if (data != null) {
            sLogger.d("data:" + data.hz + " " + data.svm)

            var oldList = ArrayList<XkResultItem?>()
            oldList.addAll(state.value?.xkResult?.list ?: arrayListOf(null, null, null))

            var old = oldList[state.value?.selectIndex ?: 0]
            // The slot keeps its earlier brightness, or 50 if the slot was empty.
            var brightness = old?.brightness ?: 50
            oldList[state.value?.selectIndex ?: 0] = XkResultItem(
                brightness,
                shutter.toInt(),
                data.hz,
                data.svm,
                path,outputPath
            )
            // Move selection to the first slot that has no data yet
            var index: Int? = null
            // Picks the first slot that is null or whose hasSetData() is false. For example, if
            // the first two slots hold data and the third is null, the index is 2. If every slot
            // has data, the selection stays where it was.
            oldList
                .forEachIndexed { i, xkResultItem ->
                    if (index == null && (xkResultItem == null || !xkResultItem.hasSetData())) {
                        index = i
                    }
                }
            if (index == null) {
                index = state.value?.selectIndex
            }

            var new = state.value?.xkResult?.copy(list = oldList)
            _state.value = _state.value?.copy(xkResult = new, selectIndex = index ?: 0)

        }
        return result
    }

    companion object {
        private val sLogger = Logger.getLogger("CaptureViewModel")
    }

    fun getSupportPreviewSize(cameraId: Int):Size {
        // Without a camera instance, 1440x1080 is returned.
        return cameraInstance?.getSupportPreviewSize(cameraId) ?: Size(1440,1080)
    }
    fun destroy() {
        isDestroy = true
    }
}
