// Stand-in for Android's WebRTC library (see README).
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

public class VideoTrack extends MediaStreamTrack {
    public final Set<VideoSink> sinks = new LinkedHashSet<>();

    VideoTrack(String id) { super(id); }

    /**
     * Only records sinks; frames never reach them.
     */
    public void addSink(VideoSink sink) { sinks.add(sink); }
    public void removeSink(VideoSink sink) { sinks.remove(sink); }
}
