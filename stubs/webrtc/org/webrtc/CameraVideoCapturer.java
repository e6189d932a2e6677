// Stand-in for Android's WebRTC library (see README).
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {}

    interface CameraSwitchHandler {}

    void switchCamera(CameraSwitchHandler handler);
}
