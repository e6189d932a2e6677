// Stand-in for Android's WebRTC library (see README).
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) { super(context); }

    /**
     * Empty bodies here, so nothing renders, unlike WebRTC's renderer.
     */
    public void init(EglBase.Context context, RendererCommon.RendererEvents events) {}
    public void setScalingType(RendererCommon.ScalingType type) {}
    public void setEnableHardwareScaler(boolean enabled) {}
    public void setMirror(boolean mirror) {}
    public void release() {}
}
