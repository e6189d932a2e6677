// Stand-in for Android's WebRTC library (see README).
package org.webrtc;

public class RtpReceiver {
    final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }
}
