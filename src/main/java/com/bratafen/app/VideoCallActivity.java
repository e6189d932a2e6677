/*
 * Runs a video call by overriding the hooks of the audio call activity it extends. buildUi creates
 * one EGL context and stacks a full-screen remote renderer, an effects layer, a column of call
 * controls and a small mirrored local preview, with both renderers drawing through that shared
 * context. Once both permissions are granted and the peer exists, startCamera captures the front
 * camera (or the first camera) into a local track and attaches it to the peer as send-and-receive
 * video. Offers and answers then ask for both audio and video. Remote video reaches remoteView
 * through onAddTrack, onAddStream and delayed rescans of the peer's receivers, and onRemoteTrack
 * only swaps sinks when the track is a different one. onDestroy stops capture and releases tracks
 * and renderers before the EGL context.
 */
package com.bratafen.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class VideoCallActivity extends AudioCallActivity {
    /**
     * Request code for the combined microphone-and-camera request; onRequestPermissionsResult
     * hands any other code to the parent.
     */
    static final int VIDEO_PERMISSION = 730;

    /**
     * Created in buildUi before either renderer is initialised, because both renderers and the
     * capture helper use its context. configureFactoryBuilder skips the video codecs while it is
     * null, and onDestroy releases it only after the renderers.
     */
    EglBase eglBase;
    SurfaceViewRenderer localView;
    SurfaceViewRenderer remoteView;
    VideoTrack localVideoTrack;
    VideoTrack remoteVideoTrack;
    VideoCapturer capturer;
    VideoSource videoSource;
    SurfaceTextureHelper helper;
    /**
     * Set only when the created capturer is a CameraVideoCapturer; while it is null, switchCamera
     * reports that switching is unavailable.
     */
    CameraVideoCapturer cameraCapturer;
    ImageButton switchCameraButton;
    /**
     * Starts true because startCamera prefers the front camera; switchCamera's callback overwrites
     * it.
     */
    boolean localMirror = true;

    FrameLayout effectsLayer;
    TextView effectsButton;
    /**
     * Read by effectsLoop on each run, so turning it off stops the loop at its next run instead of
     * cancelling the pending post.
     */
    boolean callEffectsEnabled = true;
    final Random effectRandom = new Random();

    /**
     * Reschedules itself on the parent's handler after 1400 ms plus a random 0–1599 ms, so effects
     * appear every 1.4 to about 3 seconds until effects are off, the layer is gone or the activity
     * is finishing.
     */
    final Runnable effectsLoop = new Runnable() {
        @Override public void run() {
            if (!callEffectsEnabled || effectsLayer == null || isFinishing()) return;
            spawnCallEffect();
            handler.postDelayed(this, 1400 + effectRandom.nextInt(1600));
        }
    };

    @Override
    void buildUi() {
        int ink = Color.rgb(2, 9, 16);
        int card = Color.rgb(18, 30, 45);
        int green = Color.rgb(54, 225, 40);

        // Must exist before the renderers below call init with its context.
        eglBase = EglBase.create();
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(ink);

        // Children are added to the FrameLayout in drawing order: remote video, the translucent
        // tilted watermark, effects, the control column, then the local preview on top.
        remoteView = new SurfaceViewRenderer(this);
        remoteView.init(eglBase.getEglBaseContext(), null);
        remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        remoteView.setEnableHardwareScaler(true);
        root.addView(remoteView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Alpha 34 of 255 and a -18 degree tilt keep this text faint over the remote video.
        TextView remoteMark = text("STC..home of all fx traders", 22, Color.argb(34, 255, 255, 255), true);
        remoteMark.setGravity(Gravity.CENTER);
        remoteMark.setRotation(-18);
        root.addView(remoteMark, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        effectsLayer = new FrameLayout(this);
        effectsLayer.setClickable(false);
        root.addView(effectsLayer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout topLayer = new LinearLayout(this);
        topLayer.setOrientation(LinearLayout.VERTICAL);
        // The 92 dp bottom padding plus navSafeBottom() lifts the control row above the bottom
        // inset, and spawnCallEffect starts its pieces from the same height.
        topLayer.setPadding(dp(18), dp(42), dp(18), dp(92) + navSafeBottom());

        TextView name = text(targetName, 22, Color.WHITE, true);
        // Assigns the parent's status and timerText fields so the parent's code can update them;
        // the timer starts hidden.
        status = text("", 14, Color.rgb(197, 204, 220), false);
        topLayer.addView(name);
        topLayer.addView(status);

        timerText = text("00:00", 14, green, true);
        timerText.setVisibility(View.GONE);
        topLayer.addView(timerText);

        // A zero-height space with weight 1 takes all spare height, which pushes the controls and
        // effects toggle to the bottom of the column.
        topLayer.addView(new Space(this), new LinearLayout.LayoutParams(1, 0, 1));

        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER);
        // muteButton and speakerButton are parent fields, so the parent's toggleMute and
        // toggleSpeaker act on these views.
        muteButton = controlButton(R.drawable.ic_mic, card, "Mute microphone");
        speakerButton = controlButton(R.drawable.ic_speaker, card, "Speaker");
        switchCameraButton = controlButton(R.drawable.ic_camera_switch, card, "Switch camera");
        ImageButton minimize = controlButton(R.drawable.ic_minimize, card, "Minimize call");
        ImageButton end = controlButton(R.drawable.ic_call_end, Color.rgb(198, 43, 55), "End call");
        muteButton.setOnClickListener(v -> toggleMute());
        speakerButton.setOnClickListener(v -> toggleSpeaker());
        switchCameraButton.setOnClickListener(v -> switchCamera());
        minimize.setOnClickListener(v -> minimizeCall());
        end.setOnClickListener(v -> finishCall("end"));
        controls.addView(muteButton, iconButtonParams());
        controls.addView(speakerButton, iconButtonParams());
        controls.addView(switchCameraButton, iconButtonParams());
        controls.addView(minimize, iconButtonParams());
        controls.addView(end, iconButtonParams());
        topLayer.addView(controls);

        effectsButton = text("Effects on", 12, green, true);
        effectsButton.setGravity(Gravity.CENTER);
        effectsButton.setPadding(dp(12), dp(7), dp(12), dp(7));
        effectsButton.setBackground(round(Color.argb(180, 18, 30, 45), 28));
        effectsButton.setOnClickListener(v -> toggleCallEffects());
        LinearLayout.LayoutParams effectsParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        effectsParams.gravity = Gravity.CENTER_HORIZONTAL;
        effectsParams.setMargins(0, dp(8), 0, 0);
        topLayer.addView(effectsButton, effectsParams);
        root.addView(topLayer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Added after the control column so it draws above it. setZOrderMediaOverlay also puts its
        // surface above the remote SurfaceView, because surfaces do not follow view order.
        localView = new SurfaceViewRenderer(this);
        localView.init(eglBase.getEglBaseContext(), null);
        localView.setMirror(localMirror);
        localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        localView.setEnableHardwareScaler(true);
        localView.setZOrderMediaOverlay(true);
        // A 116 by 156 dp preview pinned top-right, 92 dp down so it stays clear of the name and
        // status lines.
        FrameLayout.LayoutParams localParams = new FrameLayout.LayoutParams(dp(116), dp(156), Gravity.TOP | Gravity.RIGHT);
        localParams.setMargins(0, dp(92), dp(18), 0);
        root.addView(localView, localParams);

        // Only incoming calls get Accept and Decline. Accept hides them and disables itself before
        // starting the permission flow, so a second tap cannot start the call twice.
        if (mode.equals("incoming")) {
            incomingControls = new LinearLayout(this);
            incomingControls.setGravity(Gravity.CENTER);
            acceptButton = callButton("Accept", green);
            Button decline = callButton("Decline", Color.rgb(198, 43, 55));
            acceptButton.setOnClickListener(v -> {
                hideIncomingControls();
                acceptButton.setEnabled(false);
                beginWithPermission();
            });
            decline.setOnClickListener(v -> finishCall("decline"));
            incomingControls.addView(acceptButton, actionButtonParams());
            incomingControls.addView(decline, actionButtonParams());
            FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(MATCH_PARENT, dp(74), Gravity.BOTTOM);
            // The 154 dp bottom margin plus the inset keeps these buttons above the control row.
            actionParams.setMargins(dp(22), 0, dp(22), dp(154) + navSafeBottom());
            root.addView(incomingControls, actionParams);
        }

        setContentView(root);
        // The first effect is due 900 ms after the UI is built. If layout has not finished,
        // spawnCallEffect returns without adding anything, but the loop still reposts itself.
        handler.postDelayed(effectsLoop, 900);
    }

    @Override
    void configureFactoryBuilder(PeerConnectionFactory.Builder builder) {
        // Without an EGL context the builder is left as it is, so the factory falls back to its
        // default codecs.
        if (eglBase == null) return;
        DefaultVideoEncoderFactory encoderFactory =
                new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true);
        DefaultVideoDecoderFactory decoderFactory =
                new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
        builder.setVideoEncoderFactory(encoderFactory).setVideoDecoderFactory(decoderFactory);
    }

    @Override
    void beginWithPermission() {
        // From Android M on, both permissions are requested together when either one is missing.
        // On older versions they are granted at install time, so the call starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, VIDEO_PERMISSION);
        } else {
            initializeCall();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != VIDEO_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Both results must be granted, in the order requested. A dismissed dialog gives an empty
        // array, which counts as a denial, and a denial only shows a message without starting the
        // call.
        boolean granted = grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            initializeCall();
        } else {
            setStatus("Microphone and camera permissions are required for video calling.");
        }
    }

    @Override
    void onPeerReadyBeforeOffer() {
        // The camera starts before the offer so the local video track is already on the peer when
        // the offer is created.
        startCamera();
    }

    /**
     * Constraints asking the remote side to send both audio and video; a new object is built for
     * each offer or answer.
     */
    MediaConstraints videoSdpConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        return constraints;
    }

    @Override
    void createOffer() {
        if (peer == null) return;
        peer.createOffer(new SimpleSdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) {
                peer.setLocalDescription(new SimpleSdpObserver() {
                    @Override public void onSetSuccess() {
                        network.submit(() -> startServerCall(description.description));
                    }
                }, description);
            }
            @Override public void onCreateFailure(String error) {
                setStatus("Could not prepare the video call.");
            }
        }, videoSdpConstraints());
    }

    @Override
    void createAnswer() {
        if (peer == null) return;
        peer.createAnswer(new SimpleSdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) {
                peer.setLocalDescription(new SimpleSdpObserver() {
                    @Override public void onSetSuccess() {
                        sendSignal("answer", description.description);
                    }
                }, description);
            }
            @Override public void onCreateFailure(String error) {
                setStatus("Could not answer the video call.");
            }
        }, videoSdpConstraints());
    }

    void startCamera() {
        // Returns early once a local track exists, so repeated calls cannot open a second camera;
        // it also needs both the factory and the peer.
        if (localVideoTrack != null || factory == null || peer == null) return;
        try {
            // The false argument marks the source as a camera source rather than a screencast.
            videoSource = factory.createVideoSource(false);
            String cameraName = null;
            Camera2Enumerator enumerator = new Camera2Enumerator(this);
            // Takes the first front-facing device and otherwise the first listed one. For example,
            // with devices "0" and "1" where only "1" is front-facing, "1" is chosen.
            for (String name : enumerator.getDeviceNames()) {
                if (enumerator.isFrontFacing(name)) {
                    cameraName = name;
                    break;
                }
            }
            if (cameraName == null && enumerator.getDeviceNames().length > 0) {
                cameraName = enumerator.getDeviceNames()[0];
            }
            if (cameraName == null) {
                setStatus("Camera is not available on this phone.");
                return;
            }
            capturer = enumerator.createCapturer(cameraName, null);
            if (capturer instanceof CameraVideoCapturer) {
                cameraCapturer = (CameraVideoCapturer) capturer;
            }
            // The helper gives the capturer a texture surface on the shared EGL context, so frames
            // can go straight to the preview and the encoder.
            helper = SurfaceTextureHelper.create("SynexisVideo", eglBase.getEglBaseContext());
            capturer.initialize(helper, this, videoSource.getCapturerObserver());
            // Requests 640 by 480 at 24 frames per second; the capturer may pick the closest
            // format the camera supports.
            capturer.startCapture(640, 480, 24);
            localVideoTrack = factory.createVideoTrack("synexis_video", videoSource);
            localVideoTrack.setEnabled(true);
            // The preview sink is attached before the track goes on the peer, so local video shows
            // even if attaching to the peer fails.
            localVideoTrack.addSink(localView);
            addLocalVideoTransceiver();
        } catch (Exception e) {
            // Any failure while setting up the camera only changes the status text, and the call
            // continues without local video.
            setStatus("Video could not start on this phone.");
        }
    }

    /**
     * Attaches the local track with addTrack, uses an explicit send-and-receive transceiver only
     * if that throws, and then forces every video transceiver to send and receive.
     */
    void addLocalVideoTransceiver() {
        if (peer == null || localVideoTrack == null) return;
        // One stream id so the remote side groups this track under a single stream.
        List<String> ids = Collections.singletonList("synexis-video");
        boolean added = false;
        try {
            peer.addTrack(localVideoTrack, ids);
            added = true;
        } catch (Throwable ignored) {
        }
        // Fall back to an explicit transceiver when addTrack fails.
        if (!added) {
            try {
                RtpTransceiver.RtpTransceiverInit init = new RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.SEND_RECV,
                        ids);
                RtpTransceiver transceiver = peer.addTransceiver(localVideoTrack, init);
                if (transceiver != null) transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
            } catch (Throwable ignored) {
            }
        }
        // Runs whether or not either attach succeeded, so a transceiver created earlier in
        // negotiation still sends and receives.
        forceVideoSendRecv(peer);
    }

    /**
     * Passes every receiver to onRemoteTrack, which ignores audio and empty receivers and keeps an
     * already attached track. Any exception, such as one from a closed peer, makes the scan a
     * no-op.
     */
    void attachExistingRemoteVideoTracks() {
        if (peer == null) return;
        try {
            for (RtpReceiver receiver : peer.getReceivers()) {
                onRemoteTrack(receiver);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    void onRemoteDescriptionReady() {
        // Each video transceiver is set to send and receive first, then the receivers are scanned
        // twice, at 200 ms and 900 ms, so a track the first scan misses can still be attached.
        forceVideoSendRecv(peer);
        handler.postDelayed(this::attachExistingRemoteVideoTracks, 200);
        handler.postDelayed(this::attachExistingRemoteVideoTracks, 900);
    }

    @Override
    void onPeerConnected() {
        // The same double rescan, at 250 ms and 1200 ms after the parent reports the peer
        // connected.
        handler.postDelayed(this::attachExistingRemoteVideoTracks, 250);
        handler.postDelayed(this::attachExistingRemoteVideoTracks, 1200);
    }

    void forceVideoSendRecv(PeerConnection connection) {
        if (connection == null) return;
        try {
            for (RtpTransceiver transceiver : connection.getTransceivers()) {
                // Null and stopped transceivers are skipped and only video ones change, so audio
                // directions stay as negotiated.
                if (transceiver == null || transceiver.isStopped()) continue;
                if (transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Once the switch is done, the preview is mirrored only for a front camera. The preview starts
     * mirrored because the front camera is chosen first.
     */
    void switchCamera() {
        // Null when the camera never started or the capturer is not a camera capturer.
        if (cameraCapturer == null) {
            setStatus("Camera switch is not available on this phone.");
            return;
        }
        try {
            cameraCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override public void onCameraSwitchDone(boolean isFrontCamera) {
                    localMirror = isFrontCamera;
                    if (localView != null) localView.setMirror(localMirror);
                }
                @Override public void onCameraSwitchError(String error) {
                    setStatus("Camera could not switch.");
                }
            });
        } catch (Exception e) {
            setStatus("Camera could not switch.");
        }
    }

    void toggleCallEffects() {
        // Turning effects off clears the pieces on screen, and the pending loop run then stops
        // itself.
        callEffectsEnabled = !callEffectsEnabled;
        if (effectsButton != null) effectsButton.setText(callEffectsEnabled ? "Effects on" : "Effects off");
        if (effectsLayer != null && !callEffectsEnabled) effectsLayer.removeAllViews();
        if (callEffectsEnabled) {
            // Removing any pending run before posting a new one keeps a single loop chain when
            // effects are toggled off and on quickly.
            handler.removeCallbacks(effectsLoop);
            handler.post(effectsLoop);
        }
    }

    void spawnCallEffect() {
        // Returns until the layer has been laid out, because the random position needs its width.
        if (effectsLayer == null || effectsLayer.getWidth() <= 0 || effectsLayer.getHeight() <= 0) return;
        final String[] pieces = {"", "✨", "🌹", "💐", "💛", "💚", "🔥", "👏"};
        // Picks a random piece and a text size from 22 to 31.
        TextView piece = text(pieces[effectRandom.nextInt(pieces.length)], 22 + effectRandom.nextInt(10), Color.argb(235, 255, 255, 255), true);
        piece.setGravity(Gravity.CENTER);
        piece.setBackground(round(Color.argb(96, 255, 221, 0), 100));
        piece.setElevation(dp(8));
        // The piece is 42 to 61 dp square. maxLeft is at least 1 so nextInt gets a positive bound
        // even on a layer narrower than the piece; a 1000 px layer with a 150 px piece gives a
        // left offset from 0 to 849.
        int size = dp(42 + effectRandom.nextInt(20));
        int maxLeft = Math.max(1, effectsLayer.getWidth() - size);
        int left = effectRandom.nextInt(maxLeft);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.LEFT);
        params.leftMargin = left;
        params.bottomMargin = dp(92) + navSafeBottom();
        effectsLayer.addView(piece, params);
        piece.setAlpha(0f);
        // Over 2.6 seconds the piece fades in, rises 145 to 224 dp and tilts 18 degrees either
        // way. The end action removes it, so pieces do not pile up in the layer.
        piece.animate()
                .alpha(1f)
                .translationY(-dp(145 + effectRandom.nextInt(80)))
                .rotation(effectRandom.nextBoolean() ? 18f : -18f)
                .setDuration(2600)
                .withEndAction(() -> {
                    if (effectsLayer != null) effectsLayer.removeView(piece);
                })
                .start();
    }

    @Override
    void onRemoteTrack(RtpReceiver receiver) {
        // Only receivers whose track kind is video go on; those tracks are cast to VideoTrack.
        if (receiver == null || receiver.track() == null) return;
        MediaStreamTrack track = receiver.track();
        if (!"video".equals(track.kind())) return;
        final VideoTrack incomingVideo = (VideoTrack) track;
        runOnUiThread(() -> {
            if (remoteView == null || incomingVideo == null) return;
            // Reference comparison, so rescans that find the same track do not add a second sink.
            // A different track is taken off the renderer before the new one goes on.
            if (remoteVideoTrack != incomingVideo) {
                if (remoteVideoTrack != null) {
                    try { remoteVideoTrack.removeSink(remoteView); } catch (Throwable ignored) {}
                }
                remoteVideoTrack = incomingVideo;
                remoteVideoTrack.addSink(remoteView);
            }
            setStatus("Connected");
        });
    }

    @Override
    PeerConnection.Observer createPeerObserver() {
        // Forwards every callback to the parent's observer first and adds video handling to three
        // of them.
        PeerConnection.Observer base = super.createPeerObserver();
        return new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState state) {
                base.onSignalingChange(state);
            }

            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                base.onIceConnectionChange(state);
                // Rescans the receivers 350 ms after ICE reaches connected or completed.
                if (state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED) {
                    handler.postDelayed(VideoCallActivity.this::attachExistingRemoteVideoTracks, 350);
                }
            }

            @Override public void onIceConnectionReceivingChange(boolean receiving) {
                base.onIceConnectionReceivingChange(receiving);
            }

            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
                base.onIceGatheringChange(state);
            }

            @Override public void onIceCandidate(IceCandidate candidate) {
                base.onIceCandidate(candidate);
            }

            @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {
                base.onIceCandidatesRemoved(candidates);
            }

            @Override public void onAddStream(MediaStream stream) {
                base.onAddStream(stream);
                // Stream-based callback: takes the first video track of the stream and attaches it
                // to the remote renderer on the UI thread.
                if (stream != null && stream.videoTracks != null && stream.videoTracks.size() > 0) {
                    remoteVideoTrack = stream.videoTracks.get(0);
                    runOnUiThread(() -> {
                        if (remoteView != null && remoteVideoTrack != null) {
                            remoteVideoTrack.addSink(remoteView);
                            setStatus("Connected");
                        }
                    });
                }
            }

            @Override public void onRemoveStream(MediaStream stream) {
                base.onRemoveStream(stream);
            }

            @Override public void onDataChannel(DataChannel dataChannel) {
                base.onDataChannel(dataChannel);
            }

            @Override public void onRenegotiationNeeded() {
                base.onRenegotiationNeeded();
            }

            @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                base.onAddTrack(receiver, streams);
                // The parent handles the track first, then video tracks are attached to the
                // renderer.
                onRemoteTrack(receiver);
            }
        };
    }

    @Override
    void startServerCall(String offer) {
        try {
            Map<String, String> data = new LinkedHashMap<>();
            data.put("caller_device", deviceId);
            data.put("callee_device", targetDevice);
            data.put("caller_name", displayName);
            data.put("caller_phone", phoneNumber);
            data.put("offer", offer);
            data.put("call_type", "video");
            JSONObject response = post("/calls/start.php", data);
            if (!response.optBoolean("success")) {
                setStatus(response.optString("message", "The member could not be called."));
                return;
            }
            // A missing call object gives null from optJSONObject, and the resulting exception
            // falls into the catch below and shows the connection message.
            callId = response.optJSONObject("call").optString("id");
            setStatus("Ringing...");
            // The call id must be set first, because the keep-alive intent carries it and the
            // local candidates are flushed only after this point. The poller then starts on the
            // handler.
            startCallKeepAlive();
            flushLocalCandidates();
            handler.post(poller);
        } catch (Exception e) {
            setStatus("Could not reach the video call server.");
        }
    }

    @Override
    void startCallKeepAlive() {
        // Starts the parent's keep-alive service marked as video, with text that depends on the
        // call direction.
        Intent intent = new Intent(this, CallKeepAliveService.class);
        intent.setAction(CallKeepAliveService.START_LIVE_CALL);
        intent.putExtra("title", targetName);
        intent.putExtra("text", mode.equals("incoming") ? "Incoming video call in progress" : "Video calling...");
        intent.putExtra("mode", mode);
        intent.putExtra("call_id", callId);
        intent.putExtra("target_device", targetDevice);
        intent.putExtra("target_name", targetName);
        intent.putExtra("target_photo", targetPhoto);
        intent.putExtra("video", true);
        try {
            // From Android O on, the service has to be started with startForegroundService. A
            // failure to start is ignored and the call goes on without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
            else startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Teardown order: stop the effects and camera capture first, then dispose the capturer, tracks,
     * source and texture helper, then release the renderers and finally the EGL context they
     * share. The parent cleans up last.
     */
    @Override
    protected void onDestroy() {
        // Stops the effects loop so that no later run spawns pieces into views being torn down.
        handler.removeCallbacks(effectsLoop);
        if (effectsLayer != null) effectsLayer.removeAllViews();
        try {
            // stopCapture can throw, and the try keeps that from skipping the rest of the
            // teardown.
            if (capturer != null) capturer.stopCapture();
        } catch (Exception ignored) {
        }
        if (capturer != null) capturer.dispose();
        // Cleared so switchCamera reports the camera as unavailable after the capturer is
        // disposed.
        cameraCapturer = null;
        if (localVideoTrack != null) localVideoTrack.dispose();
        if (remoteVideoTrack != null) remoteVideoTrack.dispose();
        if (videoSource != null) videoSource.dispose();
        if (helper != null) helper.dispose();
        if (localView != null) localView.release();
        if (remoteView != null) remoteView.release();
        if (eglBase != null) eglBase.release();
        super.onDestroy();
    }
}
