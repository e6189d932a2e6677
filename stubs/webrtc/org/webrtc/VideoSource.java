// Stand-in for Android's WebRTC library (see README).
package org.webrtc;

public class VideoSource {
    /**
     * Forwards no frames, unlike WebRTC's source.
     */
    final CapturerObserver capturerObserver = new CapturerObserver() {};

    public CapturerObserver getCapturerObserver() { return capturerObserver; }
    public void dispose() {}
}
