// Stand-in for Android's WebRTC library (see README): no media, only the books the call flow reads.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id); }
}
