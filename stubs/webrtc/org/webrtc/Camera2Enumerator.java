// Stand-in for Android's WebRTC library (see README).
package org.webrtc;

import static android.hardware.camera2.CameraCharacteristics.*;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import java.util.Arrays;

public class Camera2Enumerator {
    final CameraManager cameras;

    public Camera2Enumerator(Context context) { cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE); }

    public String[] getDeviceNames() {
        try {
            return cameras.getCameraIdList();
        } catch (Exception e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String name) { return facing(name) == LENS_FACING_FRONT; }

    /**
     * The events handler is ignored, and the capturer's initialize, start and stop do nothing. No
     * frame ever reaches an observer, unlike WebRTC's Camera2Capturer.
     */
    public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
        return new Capturer(name);
    }

    int facing(String name) {
        try {
            return cameras.getCameraCharacteristics(name).get(LENS_FACING);
        } catch (Exception e) {
            return -1;
        }
    }

    private class Capturer implements CameraVideoCapturer {
        String name;

        Capturer(String name) { this.name = name; }

        public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}
        public void startCapture(int width, int height, int fps) {}
        public void stopCapture() {}
        public void dispose() {}

        public void switchCamera(CameraSwitchHandler handler) {
            String[] names = getDeviceNames();
            if (names.length < 2) {
                handler.onCameraSwitchError("No camera to switch to.");
                return;
            }
            name = names[(Arrays.asList(names).indexOf(name) + 1) % names.length];
            handler.onCameraSwitchDone(isFrontFacing(name));
        }
    }
}
