// Stand-in for Android's WebRTC library (see README).
package org.webrtc;

import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        /**
         * The stream ids are dropped here; WebRTC's init keeps them.
         */
        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) { this.direction = direction; }
    }

    final String kind;
    RtpTransceiverDirection direction;
    RtpReceiver receiver;
    boolean stopped;

    RtpTransceiver(String kind, RtpTransceiverDirection direction) {
        this.kind = kind;
        this.direction = direction;
    }

    public MediaStreamTrack.MediaType getMediaType() { return MediaStreamTrack.MediaType.valueOf("MEDIA_TYPE_" + kind.toUpperCase()); }
    public boolean isStopped() { return stopped; }

    public boolean setDirection(RtpTransceiverDirection newDirection) {
        if (stopped || newDirection == RtpTransceiverDirection.STOPPED) return false;
        direction = newDirection;
        return true;
    }

    String attribute() { return stopped ? "inactive" : direction.name().toLowerCase().replace("_", ""); }
}
