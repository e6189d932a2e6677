// Stand-in for Android's WebRTC library (see README).
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean intelVp8, boolean h264HighProfile) {}
}
