// Stand-in for Android's WebRTC library (see README).
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    final String id;
    boolean enabled = true;

    MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }
    public String kind() { return this instanceof VideoTrack ? "video" : "audio"; }
    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /**
     * Frees nothing here, unlike WebRTC, which releases the native track.
     */
    public void dispose() {}
}
