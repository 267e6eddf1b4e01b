// Stand-in for the phone's camera (a camera2 device with its still captures and the TextureView's
// preview surface), which Robolectric doesn't have: adds camera "0" to Robolectric's CameraManager,
// grants CAMERA, fires the TextureView's listener, and completes each still capture by delivering
// the JPEG file `frame` to the capture ImageReader. Use with @Config(shadows = {FakeCamera.Session.class,
// FakeCamera.Frame.class}); CameraInstance's own code runs unchanged on top of it.
package com.xk.flash.stubs;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;
import android.view.TextureView;
import java.io.File;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class FakeCamera {
    /** The JPEG file that the next still capture delivers as its frame. */
    public static volatile File frame;

    /** Adds back camera "0" (4:3 outputs 1920x1440 and 1440x1080, 1/10000 s shortest) and grants CAMERA. */
    public static void install(Application app) {
        StreamConfiguration[] out = new StreamConfiguration[4];
        int[][] sizes = {{0x22, 1920, 1440}, {0x22, 1440, 1080}, {0x21, 1920, 1440}, {0x21, 1440, 1080}};
        for (int i = 0; i < 4; i++) out[i] = new StreamConfiguration(sizes[i][0], sizes[i][1], sizes[i][2], false);
        StreamConfigurationDuration[] none = {};
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = Shadow.extract(c);
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(out, none, none,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        sc.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 1_000_000_000L));
        sc.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        ShadowCameraManager cm = Shadow.extract(app.getSystemService(CameraManager.class));
        cm.addCamera("0", c);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Makes the TextureView's surface available, as the display would, then lets the camera open. */
    public static void showPreview(TextureView view) {
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1440);
        settle();
    }

    /** Runs the queues of every looper (camera threads and main) until none has work left. */
    public static void settle() {
        for (boolean busy = true; busy; ) {
            busy = false;
            for (Looper l : ShadowLooper.getAllLoopers()) {
                ShadowLooper s = Shadows.shadowOf(l);
                if (!s.isIdle()) {
                    busy = true;
                    s.idle();
                }
            }
        }
    }

    /** A capture session whose still captures complete: each target surface gets a posted frame. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject CameraCaptureSessionImpl session;

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            for (Surface s : request.getTargets()) s.unlockCanvasAndPost(s.lockCanvas(null));
            new Handler(handler != null ? handler.getLooper() : Looper.myLooper()).post(() -> callback
                    .onCaptureCompleted(session, request, new TotalCaptureResult(new CameraMetadataNative(), 0)));
            return 1;
        }
    }

    /** An ImageReader image whose one plane holds the bytes of `frame`, as a JPEG image does. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", true,
                    image.getClass().getClassLoader());
            Object planes = Array.newInstance(plane, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(plane, ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                    ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(Files.readAllBytes(frame.toPath())))));
            return planes;
        }
    }
}
