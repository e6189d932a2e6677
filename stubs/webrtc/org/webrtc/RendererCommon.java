// Stand-in for Android's WebRTC library (see README).
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {}

    public enum ScalingType { SCALE_ASPECT_FILL }
}
