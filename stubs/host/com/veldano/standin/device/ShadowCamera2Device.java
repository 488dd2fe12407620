/*
 * STAND-IN for the camera2 device: Robolectric's CameraDeviceImpl fails on a null handler, where
 * Android uses the calling thread's looper (R5Camera2 passes null). This does the same, then hands
 * on to Robolectric's device.
 */
package com.veldano.standin.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class ShadowCamera2Device extends ShadowCameraDeviceImpl {

    @Override
    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(looper));
    }
}
