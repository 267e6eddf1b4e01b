/*
 * Opens a camera2 device on a background HandlerThread, then builds a capture session over the
 * preview surface, an optional YUV analysis reader and a JPEG capture reader. The calls run in a
 * fixed order: openCamera starts the handler and requests the device, onOpened creates the readers
 * and the session, and onConfigured starts the repeating preview with manual exposure derived from
 * mShutter. startCapture sends one still request whose JPEG frame is decoded, rotated by mRotation
 * and saved to mPath, and it restarts the preview once that capture completes. closeCamera tears
 * everything down, and a later openCamera makes a fresh thread.
 */
package com.xk.flash.framework.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Drives one camera2 device, whose id is mCameraId. Preview frames go to the given surface, to an
 * optional YUV analysis reader, and to a JPEG reader that saves still captures to a file.
 */
public class CameraInstance {

    private static final String TAG = "CameraInstance";

    private final CameraManager mCameraManager;
    private final CameraInfoCallback mCameraInfoCallback;
    /**
     * Set in onOpened and cleared in closeCamera; startCapture skips its work while this is null.
     */
    private CameraDevice mCameraDevice;
    /**
     * Set only when a session finishes configuring, and null again after stopPreview;
     * updatePreview returns early while it is null.
     */
    private CameraCaptureSession mCaptureSession;
    /**
     * Shared by preview and still capture: startCapture replaces it with a still-capture request,
     * and startPreview builds a fresh preview request after that capture completes.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;

    private ImageReader mAnalyticImageReader;
    private IAnalyticImageCallback mAnalyticImageCallback;
    private ImageReader mCaptureImageReader;
    /**
     * Handler for the current background thread, on which the device, session and reader callbacks
     * run; null after closeCamera.
     */
    private Handler mBackgroundHandler;

    private CameraCharacteristics mCameraCharacteristics;
    private Surface mPreviewSurface;
    /**
     * Shutter as the denominator of the exposure time in seconds, so 30 means 1/30 s; it also sets
     * ISO to twice this value.
     */
    private long mShutter = 30L;

    /**
     * Counter that gives each background thread a distinct name.
     */
    private int handlerIndex = 0;
    /**
     * Degrees applied to each saved JPEG; it is read when the frame arrives, not when startCapture
     * is called.
     */
    private int mRotation = 0;
    private int mCameraId;

    private ICaptureImageCallback mCaptureImageCallback;
    /**
     * Destination of the next saved capture. Each startCapture call overwrites it, so a frame that
     * arrives after a newer call is saved to the newer path.
     */
    private String mPath;

    private final CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            mCameraDevice = cameraDevice;
            // The readers must exist before startPreview, because it adds their surfaces to the
            // session. The listener is told of success once the session is requested, before it is
            // configured.
            initReader();
            startPreview();
            if (mCameraInfoCallback != null) {
                mCameraInfoCallback.onOpenSuccess();
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            // A disconnect closes the session first (immediately = false) and then closes the
            // device.
            closeCamera(false);
            if (mCameraInfoCallback != null) {
                mCameraInfoCallback.onOpenError();
            }
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            // On error closeCamera(true) skips stopPreview and closes the device directly; both
            // failure paths report onOpenError, even if the open had succeeded earlier.
            closeCamera(true);
            if (mCameraInfoCallback != null) {
                mCameraInfoCallback.onOpenError();
            }
        }

    };

    private final CameraCaptureSession.StateCallback mCameraPreviewSessionStateCallback =
            new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    // Stored before updatePreview, which returns early while the session is null.
                    mCaptureSession = cameraCaptureSession;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {

                }
            };

    /**
     * Only stores the id and the callback and looks up the CameraManager; no camera work happens
     * until openCamera.
     */
    public CameraInstance(Context context, int cameraId, CameraInfoCallback cameraInfoCallback) {
        this.mCameraId = cameraId;
        this.mCameraInfoCallback = cameraInfoCallback;
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public void setAnalyticImageCallback(IAnalyticImageCallback callback) {
        this.mAnalyticImageCallback = callback;
    }

    /**
     * Every call starts a new background thread and reads the characteristics that the size, ISO
     * and facing helpers depend on. The device opens asynchronously, and its outcome arrives in
     * mCameraDeviceStateCallback on that thread. A CameraAccessException is only printed.
     */
    public void openCamera(Surface previewSurface) {
        mBackgroundHandler = createBackgroundHandler();
        mPreviewSurface = previewSurface;
        try {
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(Integer.toString(mCameraId));
            mCameraManager.openCamera(Integer.toString(mCameraId), mCameraDeviceStateCallback,
                    mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * immediately = true leaves the capture session open. The analysis reader is closed at once.
     */
    public void closeCamera(boolean immediately) {
        if (!immediately) {
            stopPreview();
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mAnalyticImageReader != null) {
            mAnalyticImageReader.close();
        }
        // The background thread of this opening ends here, once a frame that it is still saving
        // is done; openCamera starts a new one.
        if (mBackgroundHandler != null) {
            if (mCaptureImageReader != null) {
                // quitSafely still delivers messages posted before it, so this close runs before
                // the thread stops.
                mBackgroundHandler.post(mCaptureImageReader::close);
            }
            mBackgroundHandler.getLooper().quitSafely();
        }
        mBackgroundHandler = null;
    }

    public void setRotation(int rotation) {
        this.mRotation = rotation;
    }

    /**
     * The preview surface and the analysis reader receive frames from the repeating request. The
     * capture reader's surface is only registered with the session, so a later still request can
     * target it. This method runs again after every still capture, and creating the new session
     * replaces the old one.
     */
    private void startPreview() {
        try {
            List<Surface> targetSurface = new ArrayList<>();
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            targetSurface.add(mPreviewSurface);
            mPreviewRequestBuilder.addTarget(mPreviewSurface);
            if (mAnalyticImageReader != null) {
                mPreviewRequestBuilder.addTarget(mAnalyticImageReader.getSurface());
                targetSurface.add(mAnalyticImageReader.getSurface());
            }
            if (mCaptureImageReader != null) {
                targetSurface.add(mCaptureImageReader.getSurface());
            }
            mCameraDevice.createCaptureSession(targetSurface, mCameraPreviewSessionStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void stopPreview() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }

    }

    /**
     * Takes effect at once while a session runs; otherwise the value is kept and applied when
     * onConfigured calls updatePreview.
     */
    public void setShutter(long shutter) {
        this.mShutter = shutter;
        updatePreview();
    }

    /**
     * Does nothing until both a request builder and a session exist. The new repeating request
     * replaces any earlier one on the session, and its capture callback only passes through to the
     * base class.
     */
    public void updatePreview() {
        if (null == mPreviewRequestBuilder || mCaptureSession == null) {
            return;
        }
        updatePreviewBuilder();
        try {
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
                    new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
                            super.onCaptureStarted(session, request, timestamp, frameNumber);
                        }

                        @Override
                        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Manual exposure with auto-exposure off: ISO is twice mShutter, capped at getMaxIso, and the
     * exposure time is 1/mShutter seconds in nanoseconds. Example: mShutter 30 gives ISO 60 and
     * about 33,333,333 ns. On a sensor with a maximum ISO of 3200, mShutter 4000 gives ISO 3200
     * and 250,000 ns.
     */
    private void updatePreviewBuilder() {
        getMaxIso();
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        mPreviewRequestBuilder
                .set(CaptureRequest.SENSOR_SENSITIVITY, Math.min((int) mShutter * 2, getMaxIso()));
        mPreviewRequestBuilder
                .set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long) (1f / mShutter * 1000_000_000));
        mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
    }

    /**
     * Fastest shutter as a denominator: the shortest exposure in nanoseconds is converted to
     * seconds, inverted and rounded down to a multiple of ten. Example: 13,000 ns gives 1/0.000013
     * = 76,923, which is returned as 76,920. Falls back to 4000 when the range is missing or
     * starts at zero.
     */
    public int getMaxShutter() {
        Range<Long> exposureTimeRange = mCameraCharacteristics
                .get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        if (exposureTimeRange == null || exposureTimeRange.getLower() == 0) {
            return 4000;
        }
        double shutter = exposureTimeRange.getLower() / 1000_000_000d;
        if (shutter == 0) {
            return 4000;
        }
        return (((int) (1 / shutter)) / 10) * 10;
    }

    /**
     * Top of the sensor's ISO range, or 5000 when the range is unreported or tops out at zero.
     */
    private int getMaxIso() {
        Range<Integer> sensorSensitivityRange = mCameraCharacteristics
                .get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        if (sensorSensitivityRange == null || sensorSensitivityRange.getUpper() == 0) {
            return 5000;
        }
        return sensorSensitivityRange.getUpper();
    }

    /**
     * Stops the repeating preview and sends a single still request that keeps the manual exposure
     * settings. When it completes, startPreview builds a new session. The picture reaches the
     * caller through the JPEG reader's listener, not through this capture callback.
     */
    public void startCapture(String filePath, ICaptureImageCallback callback) {
        this.mPath = filePath;
        this.mCaptureImageCallback = callback;
        try {
            if (mCameraDevice == null) {
                return;
            }
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            updatePreviewBuilder();
            // Only the JPEG surface is a target, so the preview and the analysis reader get no
            // frame from this request.
            mPreviewRequestBuilder.addTarget(mCaptureImageReader.getSurface());
            mCaptureSession.stopRepeating();
            mCaptureSession.capture(mPreviewRequestBuilder.build(),
                    new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                            startPreview();
                        }
                    }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The analysis reader is created only if a callback was set before the camera opened; setting
     * one later adds no reader until the next open.
     */
    private void initReader() {
        if (mAnalyticImageCallback != null) {
            initImageAnalytic();
        }
        initImageCapture();
    }

    /**
     * Picks the smallest 16:9 size by pixel count, or else the first listed size. Example: from
     * 1920x1080, 1280x720 and 640x480, 1280x720 wins (1280*9 = 720*16), and 640x480 is not 16:9.
     */
    private void initImageAnalytic() {
        StreamConfigurationMap streamConfigurationMap = mCameraCharacteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] outputSizes = streamConfigurationMap.getOutputSizes(ImageReader.class);
        Log.i(TAG, "supportedSize:" + Arrays.toString(outputSizes));
        Size minSize = null;
        for (Size size : outputSizes) {
            if (size.getWidth() * 9 == size.getHeight() * 16) {
                if (minSize == null || size.getWidth() * size.getHeight() < minSize.getWidth() * minSize.getHeight()) {
                    minSize = size;
                }
            }
        }
        if (minSize == null) {
            minSize = outputSizes[0];
        }
        mAnalyticImageReader = ImageReader
                .newInstance(minSize.getWidth(), minSize.getHeight(), ImageFormat.YUV_420_888, 3);
        mAnalyticImageReader.setOnImageAvailableListener(reader -> {
            Image image = reader.acquireNextImage();
            if (mAnalyticImageCallback != null) {
                mAnalyticImageCallback.onImageAnalytic(image);
            } else {
                image.close();
            }
        }, mBackgroundHandler);
    }

    /**
     * Takes a 4:3 size with height 1440, keeping the last such size listed; otherwise it takes the
     * widest size. Example: 1920x1440 matches because 1920*3 = 1440*4. The 1920x1440 default
     * applies only when the list is empty.
     */
    private void initImageCapture() {
        StreamConfigurationMap streamConfigurationMap = mCameraCharacteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] outputSizes = streamConfigurationMap.getOutputSizes(ImageReader.class);
        Log.i(TAG, "capture supportedSize:" + Arrays.toString(outputSizes));
        Size maxSize = null;
        for (Size size : outputSizes) {
            if (size.getWidth() * 3 == size.getHeight() * 4) {
                if (size.getHeight() == 1440) {
                    maxSize = size;
                }
            }
        }
        if (maxSize == null) {
            maxSize = Arrays.stream(outputSizes).max(Comparator.comparingInt(Size::getWidth))
                    .orElseGet(() -> new Size(1920, 1440));
        }
        Log.i(TAG, "capture size:" + maxSize);
        mCaptureImageReader = ImageReader.newInstance(maxSize.getWidth(), maxSize.getHeight(),
                ImageFormat.JPEG, 3);
        mCaptureImageReader.setOnImageAvailableListener(reader -> {
            Image image = reader.acquireNextImage();
            // Decoding, rotating and saving all run on the background thread. The callback gets
            // the path and index 0 after saveBitmap returns.
            Bitmap bitmap = imageToBitmap(image);
            bitmap = rotateBitmap(bitmap, mRotation);
            KtxUtils.INSTANCE.saveBitmap(bitmap, mPath);
            image.close();
            if (mCaptureImageCallback != null) {
                mCaptureImageCallback.onImageCapture(mPath, 0);
            }
        }, mBackgroundHandler);
    }

    /**
     * Reads the characteristics of the camera id it is given, which may differ from mCameraId, and
     * wraps an access failure in RuntimeException. Unlike initImageCapture, it also accepts height
     * 1080 and stops at the first 4:3 match in list order, so 1440x1080 can be returned ahead of
     * 1920x1440.
     */
    public Size getSupportPreviewSize(int cameraId) {
        CameraCharacteristics cameraCharacteristics;
        try {
            cameraCharacteristics = mCameraManager.getCameraCharacteristics(Integer.toString(cameraId));
        } catch (CameraAccessException e) {
            throw new RuntimeException(e);
        }
        StreamConfigurationMap streamConfigurationMap = cameraCharacteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] outputSizes = streamConfigurationMap.getOutputSizes(ImageReader.class);
        Log.i(TAG, "capture supportedSize:" + Arrays.toString(outputSizes));
        Size maxSize = null;
        for (Size size : outputSizes) {
            if (size.getWidth() * 3 == size.getHeight() * 4) {
                if (size.getHeight() == 1440 || size.getHeight() == 1080) {
                    maxSize = size;
                    break;
                }
            }
        }
        if (maxSize == null) {
            maxSize = Arrays.stream(outputSizes).max(Comparator.comparingInt(Size::getWidth))
                    .orElseGet(() -> new Size(1440, 1080));
        }
        return maxSize;
    }


    /**
     * A JPEG Image has a single plane that holds the compressed bytes, so decoding plane 0 yields
     * the whole picture.
     */
    private Bitmap imageToBitmap(Image image) {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
    }

    /**
     * A rotation of 90 or 270 swaps width and height; filter = true smooths the resampled pixels.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int rotationDegrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        return Bitmap
                .createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Each call starts a new thread named after the counter, for example CameraBackground0 and
     * then CameraBackground1.
     */
    private Handler createBackgroundHandler() {
        HandlerThread handlerThread = new HandlerThread("CameraBackground" + handlerIndex);
        handlerIndex++;
        handlerThread.start();
        return new Handler(handlerThread.getLooper());
    }

    /**
     * Uses the characteristics read by the last openCamera; true only for a front-facing lens.
     */
    public boolean isFaceCamera() {
        return mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
                == CameraCharacteristics.LENS_FACING_FRONT;
    }

    /**
     * Both methods run on the background thread. onOpenError also reports a later disconnect or
     * error, not only a failed open.
     */
    public interface CameraInfoCallback {

        void onOpenSuccess();

        void onOpenError();

    }

    /**
     * The receiver takes ownership of the Image and must close it.
     */
    public interface IAnalyticImageCallback {
        void onImageAnalytic(Image image);
    }

    /**
     * This class always passes index 0.
     */
    public interface ICaptureImageCallback {
        void onImageCapture(String path, int index);
    }

}
