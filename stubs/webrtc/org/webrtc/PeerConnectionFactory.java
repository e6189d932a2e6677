// Stand-in for Android's WebRTC library (see README).
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    /**
     * Does nothing here; WebRTC loads and sets up its native library.
     */
    public static void initialize(InitializationOptions options) {}
    public static Builder builder() { return new Builder(); }

    /**
     * The configuration, ICE servers included, is ignored here.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }
    public void dispose() {}

    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }
}
