// Stand-in for Android's WebRTC library (see README): no media, only the books the call flow reads.
package org.webrtc;

public class RtpReceiver {
    final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }
}
