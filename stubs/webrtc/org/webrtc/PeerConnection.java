// Stand-in for Android's WebRTC library (see README).
package org.webrtc;

import static org.webrtc.PeerConnection.SignalingState.*;
import static org.webrtc.RtpTransceiver.RtpTransceiverDirection.*;
import static org.webrtc.SessionDescription.Type.*;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SdpSemantics { UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public RTCConfiguration(List<IceServer> servers) {}
    }

    public static class IceServer {}

    final Observer events;
    final List<RtpTransceiver> transceivers = new ArrayList<>();
    final List<IceCandidate> candidates = new ArrayList<>();
    SessionDescription local, remote;
    SignalingState state = STABLE;
    boolean connected;

    PeerConnection(Observer events) { this.events = events; }

    /**
     * In this stub, this call and the other description calls answer the observer at once on the
     * calling thread. WebRTC answers later from its signaling thread.
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            String kind = pair.getKey().replace("OfferToReceive", "").toLowerCase();
            if (kind.matches("audio|video") && "true".equals(pair.getValue()) && find(kind) == null) add(kind, RECV_ONLY);
        }
        String sections = "";
        for (RtpTransceiver t : transceivers) sections += "\nm=" + t.kind + " ";
        observer.onCreateSuccess(describe(OFFER, sections));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        if (state == HAVE_REMOTE_OFFER) observer.onCreateSuccess(describe(ANSWER, remote.description));
        else observer.onCreateFailure("no remote offer");
    }

    /**
     * Hands out one loopback host candidate per m= section before returning, instead of gathering
     * them later from the network.
     */
    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        local = sdp;
        signal(sdp.type == OFFER ? HAVE_LOCAL_OFFER : STABLE);
        observer.onSetSuccess();
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        for (int i = 0; i < sdp.description.split("\nm=").length - 1; i++) {
            events.onIceCandidate(new IceCandidate("" + i, i, "candidate:1 1 udp 2122260223 " + host + " " + (50000 + i) + " typ host"));
        }
        checkConnected();
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        remote = sdp;
        signal(sdp.type == OFFER ? HAVE_REMOTE_OFFER : STABLE);
        for (String section : sdp.description.split("\nm=")) {
            String kind = section.split(" ")[0];
            RtpTransceiver t = find(kind);
            if (t == null && kind.matches("audio|video")) t = add(kind, RECV_ONLY);
            if (t != null && t.receiver == null && !section.matches("(?s).*a=(recvonly|inactive).*")) {
                t.receiver = new RtpReceiver(kind.equals("audio") ? new AudioTrack("remote") : new VideoTrack("remote"));
                events.onAddTrack(t.receiver, new MediaStream[0]);
            }
        }
        observer.onSetSuccess();
        checkConnected();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        candidates.add(candidate);
        checkConnected();
        return true;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        add(track.kind(), SEND_RECV);
        return new RtpSender();
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        return add(track.kind(), init.direction);
    }

    public List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    public List<RtpReceiver> getReceivers() {
        List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver t : transceivers) if (t.receiver != null) receivers.add(t.receiver);
        return receivers;
    }

    public void close() {
        for (RtpTransceiver t : transceivers) t.stopped = true;
        signal(CLOSED);
    }

    public void dispose() { close(); }

    RtpTransceiver find(String kind) {
        for (RtpTransceiver t : transceivers) if (t.kind.equals(kind)) return t;
        return null;
    }

    RtpTransceiver add(String kind, RtpTransceiver.RtpTransceiverDirection direction) {
        RtpTransceiver t = new RtpTransceiver(kind, direction);
        transceivers.add(t);
        return t;
    }

    void signal(SignalingState newState) {
        if (newState != state) events.onSignalingChange(state = newState);
    }

    /**
     * Reports CHECKING and then CONNECTED as soon as both descriptions and one remote candidate
     * are present, with no packet sent, unlike WebRTC's ICE checks.
     */
    void checkConnected() {
        if (connected || local == null || remote == null || candidates.isEmpty() || state == CLOSED) return;
        connected = true;
        events.onIceConnectionChange(IceConnectionState.CHECKING);
        events.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    /**
     * Writes only a payload type and a direction for each section, without the codec, ICE and
     * fingerprint lines that WebRTC puts in.
     */
    SessionDescription describe(SessionDescription.Type type, String offer) {
        String sdp = "v=0\r\no=- " + hashCode() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n";
        String[] sections = offer.split("\nm=");
        for (int i = 1; i < sections.length; i++) {
            String kind = sections[i].split(" ")[0];
            sdp += "m=" + kind + " 9 UDP/TLS/RTP/SAVPF " + (kind.equals("audio") ? 111 : 96) + "\r\na=mid:" + (i - 1)
                    + "\r\na=" + (find(kind) == null ? "inactive" : find(kind).attribute()) + "\r\n";
        }
        return new SessionDescription(type, sdp);
    }
}
