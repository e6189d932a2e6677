package com.bratafen.app;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * An SdpObserver that ignores every result, so callers override only what they need.
 */
class SimpleSdpObserver implements SdpObserver {
    @Override public void onCreateSuccess(SessionDescription description) {}
    @Override public void onSetSuccess() {}
    /**
     * Errors are dropped too, so a caller that needs failures must override these.
     */
    @Override public void onCreateFailure(String error) {}
    @Override public void onSetFailure(String error) {}
}
