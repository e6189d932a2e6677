// Stand-in for Android's WebRTC library (see README).
package org.webrtc;

public class SurfaceTextureHelper {
    /**
     * Starts no thread, unlike WebRTC's helper.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context context) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
