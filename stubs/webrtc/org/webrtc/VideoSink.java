// Stand-in for Android's WebRTC library (see README).
package org.webrtc;

/**
 * No onFrame method, unlike WebRTC's VideoSink.
 */
public interface VideoSink {}
