/*
 * Drives the calling screens end to end. Each test starts the in-memory call server on a free port
 * and saves its address and the device id 111111 in the app's profile, then opens MainActivity and
 * presses its buttons by their text. The test itself plays device 222222 by posting forms to the
 * server's endpoints, while waitFor keeps the main looper turning until the app's reaction shows
 * on screen or in the server's call state. Started activities and services are read from
 * Robolectric's records and then built by hand from the recorded intents.
 */
package com.bratafen.app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import callserver.CallServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The call jobs, from MainActivity's buttons, with the test playing the other device over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {
    /**
     * A bare description with one audio and one video section, sent both as 222222's offer and as
     * its answer. The stub PeerConnection splits descriptions at a newline followed by m=, so it
     * finds one section of each kind here.
     */
    static final String OFFER = "v=0\r\nm=audio 9\r\nm=video 9\r\n";
    HttpServer server;
    String base;
    Application app;

    interface Check { boolean ok() throws Exception; }

    @Before
    public void startServer() throws Exception {
        server = CallServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // commit writes synchronously, so each MainActivity built later in the test already reads
        // this server and this device's id.
        MainActivity.profile(app).edit().putString("server", base).putString("device_id", "111111").commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Reads the pairs as alternating key and value and keeps their order, so ask(p, "device",
     * "222222") sends the form {device=222222}; an odd count throws on the missing value.
     */
    JSONObject ask(String path, String... pairs) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) form.put(pairs[i], pairs[i + 1]);
        return AudioCallActivity.post(base, path, form);
    }

    String ring() throws Exception {
        return ask("/calls/start.php", "caller_device", "222222", "callee_device", "111111", "caller_name", "Bo",
                "offer", OFFER, "call_type", "video").getJSONObject("call").getString("id");
    }

    /**
     * Asks as 222222, which is the caller for ring() and the callee for dialed calls. In the
     * server, each poll also empties the candidates queued for that side.
     */
    String callStatus(String id) throws Exception {
        return ask("/calls/poll.php", "call_id", id, "device", "222222").getJSONObject("call").getString("status");
    }

    /** Runs the main looper, the app's network threads working meanwhile, until the check holds. */
    static void waitFor(Check check) throws Exception {
        // Runs at most 100 rounds of 200 ms looper time plus a 50 ms sleep, up to 20 s simulated
        // in all. The final assertTrue runs the check once more and fails the test if it never
        // held.
        for (int i = 0; i < 100 && !check.ok(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        assertTrue(check.ok());
    }

    static void waitForStatus(AudioCallActivity call, String text) throws Exception {
        waitFor(() -> text.contentEquals(call.status.getText()));
    }

    static void click(Activity screen, String word) {
        ArrayList<View> found = new ArrayList<>();
        // Matches on either text or content description and clicks the first match; found.get(0)
        // throws when nothing matches.
        screen.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    <T extends Activity> T dial(Class<T> screen, String target) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.targetDeviceInput.setText(target);
        click(main, screen == VideoCallActivity.class ? "Video call" : "Audio call");
        // Takes the intent that the button started and checks that it names the expected screen.
        // The screen is then built from that same intent so that its extras arrive.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void outgoingVideoCallConnectsAndEnds() throws Exception {
        shadowOf(app).grantPermissions(RECORD_AUDIO, CAMERA);
        VideoCallActivity call = dial(VideoCallActivity.class, "222222");
        waitForStatus(call, "Ringing...");
        JSONObject ringing = ask("/calls/incoming.php", "device", "222222").getJSONObject("call");
        assertEquals("video", ringing.getString("call_type"));
        assertTrue(ringing.getString("offer").contains("m=video"));

        // Robolectric only records the start of CallKeepAliveService, so the service is built from
        // the recorded intent and run to read its foreground notification.
        CallKeepAliveService service = Robolectric.buildService(CallKeepAliveService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(VideoCallActivity.class.getName(), shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());

        String id = ringing.getString("id");
        // The answer moves the call to answered, and the candidate is queued for the caller,
        // 111111, which the app collects when it polls.
        ask("/calls/signal.php", "call_id", id, "device", "222222", "type", "answer", "payload", OFFER);
        ask("/calls/signal.php", "call_id", id, "device", "222222", "type", "candidate",
                "payload", "{\"sdpMid\":\"0\",\"sdpMLineIndex\":0,\"candidate\":\"candidate:1 1 udp 1 127.0.0.1 50000 typ host\"}");
        waitFor(() -> "Connected".contentEquals(call.status.getText()) && call.remoteVideoTrack != null
                && call.remoteVideoTrack.sinks.contains(call.remoteView));

        click(call, "End call");
        waitFor(() -> "ended".equals(callStatus(id)));
        assertEquals(CallKeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void audioCallIsMarkedAudioRefusesAnEmptyMemberAndNeedsTheMicrophone() throws Exception {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        AudioCallActivity call = dial(AudioCallActivity.class, "222222");
        waitForStatus(call, "Ringing...");
        assertEquals("audio", ask("/calls/incoming.php", "device", "222222").getJSONObject("call").getString("call_type"));
        // An empty target draws the server's failure message, which the new screen must show as
        // its status.
        waitForStatus(dial(AudioCallActivity.class, ""), "Enter the member's device id.");

        shadowOf(app).denyPermissions(RECORD_AUDIO);
        AudioCallActivity refused = dial(AudioCallActivity.class, "333333");
        // With the microphone denied, the screen asks for it, and the test replays a refusal with
        // the recorded request code.
        int code = shadowOf(refused).getLastRequestedPermission().requestCode;
        refused.onRequestPermissionsResult(code, new String[]{RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        waitForStatus(refused, "Microphone permission is required for calling.");
    }

    @Test
    public void incomingCallIsShownAnsweredOrDeclined() throws Exception {
        shadowOf(app).grantPermissions(RECORD_AUDIO, CAMERA);
        // The call is placed before MainActivity exists, so the activity has to find it by polling
        // on its own.
        String first = ring();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("incoming", intent.getStringExtra("mode"));
        VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class, intent).setup().get();
        click(call, "Accept");
        waitFor(() -> "answered".equals(callStatus(first)));
        String answer = ask("/calls/poll.php", "call_id", first, "device", "222222").getJSONObject("call").getString("answer");
        assertTrue(answer.contains("m=video"));

        String second = ring();
        // The first call is answered by now, so the newest ringing call for 111111 is the second
        // one, and the screen built for it must carry its id.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        VideoCallActivity declined = Robolectric.buildActivity(VideoCallActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(second, declined.callId);
        click(declined, "Decline");
        waitFor(() -> "declined".equals(callStatus(second)));
    }
}
