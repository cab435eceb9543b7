/*
 * Robolectric tests that drive the PlayerBridge of a fully set-up MainActivity against a local
 * HTTP server. The server serves a generated one-second WAV tone, answers 404 for other paths and
 * holds /stall.wav open. The page side is read back by recording every script the WebView
 * evaluates and parsing the emit calls into JSON events. Tests poll with await, which takes turns
 * idling the main looper and sleeping, so queued main-thread work runs and other threads get time.
 * Some tests read the private player holder by reflection and call a PlayerEventListener on it
 * directly to inject errors and cues.
 */
package com.solmeren.app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.solmeren.app.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import unnamed.PlayerEventListener;
import unnamed.PlayerHolder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerBridgeTest.RecordingWebView.class)
public class PlayerBridgeTest {
    /**
     * Prefix of every event script; events() takes the text between it and the final character as
     * one JSON string literal whose content is the event object.
     */
    private static final String EMIT = "window.__vx&&__vx.player.emit(";

    /** Keeps every script sent to the page, where ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by all tests: setUp clears it, and tests clear it mid-run so event()
         * finds only events sent after that point.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passing the call on to ShadowWebView keeps its usual handling of the script and
            // callback.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Held at one for the whole test so the /stall.wav handler never answers; tearDown releases
     * it.
     */
    private final CountDownLatch stalled = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PlayerBridge bridge;

    /** 1 s of 16-bit mono PCM at 8 kHz in a RIFF/WAVE container. */
    private static byte[] wav() {
        int samples = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + 16000 = 16036, the 44-byte header less its first 8 bytes plus the
        // data.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // fmt chunk: 16 bytes, format 1 (PCM), 1 channel, 8000 Hz, byte rate 8000 × 2 = 16000,
        // block align 2, 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine at amplitude 8000 of 32767; 8000 samples at 8000 Hz give the 1000 ms
            // duration that playsThroughTheLifecycle checks to within 50 ms.
            b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / 8000) * 8000));
        }
        return b.array();
    }

    @Before
    public void setUp() throws IOException {
        byte[] wav = wav();
        // Port 0 lets the system choose a free port, which base reads back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The default executor runs every exchange on the one dispatcher thread, so a handler
        // blocked on /stall.wav would hold up all requests; a cached pool gives each its own
        // thread.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/tone.wav")) {
                // The exact length is sent so the response has a fixed Content-Length rather than
                // chunked data.
                ex.sendResponseHeaders(200, wav.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(wav);
                }
            } else {
                if (path.equals("/stall.wav")) {
                    try {
                        stalled.await();
                    } catch (InterruptedException ignored) {
                    }
                }
                // Any other path, such as /missing.wav, gets 404 with no body (-1); /stall.wav
                // gets it only after the latch opens.
                ex.sendResponseHeaders(404, -1);
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Cleared before the activity is built, so scripts from earlier tests never count and
        // those sent while starting this one do.
        RecordingWebView.scripts.clear();
        // setup() takes the activity through create, start and resume, so the bridge is read from
        // a running activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.playerBridge;
    }

    @After
    public void tearDown() {
        // Opens the latch first so a handler still blocked on /stall.wav can finish instead of
        // keeping its pool thread waiting after the server stops.
        stalled.countDown();
        server.stop(0);
    }

    /**
     * Always takes at least one step, even when the condition already holds: 10 ms of looper time
     * are idled, then the test thread sleeps 5 ms of real time. Returns the last check, so callers
     * assert it or, like awaitEvent, check again themselves.
     */
    private static boolean await(BooleanSupplier condition, long maxMs) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    private static List<JSONObject> events() {
        List<JSONObject> events = new ArrayList<>();
        try {
            for (String script : RecordingWebView.scripts) {
                if (script.startsWith(EMIT)) {
                    // Keeps the quoted argument and drops the last character, the closing
                    // parenthesis of the emit call.
                    String quoted = script.substring(EMIT.length(), script.length() - 1);
                    // Wrapping in brackets lets JSONArray parse the string literal and undo its
                    // escapes; the text it yields is then parsed as the event object.
                    events.add(new JSONObject(new JSONArray("[" + quoted + "]").getString(0)));
                }
            }
        } catch (JSONException e) {
            // Malformed event text fails the test instead of being skipped.
            throw new AssertionError(e);
        }
        return events;
    }

    /**
     * Gives the first event of the type in send order, or null; since scripts accumulate, a test
     * expecting a second event of one type clears the list first.
     */
    private static JSONObject event(String type) {
        for (JSONObject event : events()) {
            if (event.optString("type").equals(type)) {
                return event;
            }
        }
        return null;
    }

    private static JSONObject awaitEvent(String type) throws InterruptedException {
        // Result ignored: the assert below reports the failure with every event seen so far.
        await(() -> event(type) != null, 10_000);
        JSONObject event = event(type);
        assertNotNull("no " + type + " in " + events(), event);
        return event;
    }

    private PlayerHolder holder() {
        try {
            // Reads the bridge's private playerOrNull field by reflection; it may be null, so
            // tests that need it after open first wait for it to be set.
            Field field = PlayerBridge.class.getDeclaredField("playerOrNull");
            field.setAccessible(true);
            return (PlayerHolder) field.get(bridge);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Leaves the bridge prepared but not playing.
     */
    private void openPrepared(String path) throws Exception {
        bridge.open(base + path);
        bridge.prepareAsync();
        awaitEvent("prepared");
    }

    @Test
    public void playsThroughTheLifecycle() throws Exception {
        bridge.open(base + "/tone.wav");
        // Opening alone leaves the state at IDLE; READY is expected only after the prepared event.
        assertEquals("IDLE", bridge.getState());
        bridge.prepareAsync();
        awaitEvent("prepared");
        assertEquals("READY", bridge.getState());
        assertTrue(Math.abs(bridge.getDuration() - 1000) < 50);
        JSONArray tracks = new JSONArray(bridge.getTotalTrackInfo());
        assertEquals(1, tracks.length());
        assertEquals("AUDIO", tracks.getJSONObject(0).getString("type"));
        // The WAV is expected as one AUDIO track whose extra_info JSON names the mime audio/raw.
        assertEquals("audio/raw", new JSONObject(tracks.getJSONObject(0).getString("extra_info")).getString("mime"));

        bridge.play();
        assertTrue(await(() -> "PLAYING".equals(bridge.getState()), 5_000));
        // The state change also reaches the page as an "event" event carrying the state name in
        // data.
        assertEquals("PLAYING", awaitEvent("event").getString("data"));
        awaitEvent("streamcompleted");
        // After the stream ends the state is expected back at READY rather than IDLE, and play is
        // called again with no new prepare.
        assertEquals("READY", bridge.getState());
        bridge.play();
        bridge.pause();
        assertTrue(await(() -> "PAUSED".equals(bridge.getState()), 5_000));
        assertTrue(bridge.getCurrentTime() < 500);
        bridge.stop();
        assertTrue(await(() -> "IDLE".equals(bridge.getState()), 5_000));
        // close is expected to end at NONE, the same state destroy gives in the next test, where
        // the engine is null.
        bridge.close();
        assertTrue(await(() -> "NONE".equals(bridge.getState()), 5_000));
    }

    @Test
    public void activityStopPausesAndDestroyReleases() throws Exception {
        openPrepared("/tone.wav");
        bridge.play();
        assertTrue(await(() -> holder().engine != null && holder().engine.isPlaying(), 5_000));
        // Stopping the activity must pause at once: playWhenReady and the PAUSED state are checked
        // with no await.
        controller.pause().stop();
        assertFalse(holder().engine.getPlayWhenReady());
        assertEquals("PAUSED", bridge.getState());
        // Destroy must release the player at once: the holder's engine is null and the state NONE
        // right after.
        controller.destroy();
        assertNull(holder().engine);
        assertEquals("NONE", bridge.getState());
    }

    @Test
    public void failedPreparesReachThePage() throws Exception {
        // Preparing with nothing opened is expected to report INVALID_STATE to the page rather
        // than throw.
        bridge.prepareAsync();
        assertEquals("PLAYER_ERROR_INVALID_STATE", awaitEvent("prepareerror").getString("code"));
        // Cleared so the next awaitEvent cannot return the first prepareerror.
        RecordingWebView.scripts.clear();
        bridge.open(base + "/missing.wav");
        bridge.prepareAsync();
        // The server's 404 for /missing.wav is expected as NO_SUCH_FILE, with the state left at
        // IDLE.
        assertEquals("PLAYER_ERROR_NO_SUCH_FILE", awaitEvent("prepareerror").getString("code"));
        assertEquals("IDLE", bridge.getState());
    }

    @Test
    public void seekIsDoneOnlyWhenPrepared() throws Exception {
        bridge.open(base + "/tone.wav");
        // The id 7 is echoed back in seekdone; before prepare the reply has success false and
        // INVALID_STATE.
        bridge.seekTo(300, 7);
        JSONObject early = awaitEvent("seekdone");
        assertEquals(7, early.getInt("id"));
        assertFalse(early.getBoolean("success"));
        assertEquals("PLAYER_ERROR_INVALID_STATE", early.getString("code"));
        bridge.prepareAsync();
        awaitEvent("prepared");
        // Cleared so the awaitEvent below finds the reply for id 8, not the earlier one for 7.
        RecordingWebView.scripts.clear();
        bridge.seekTo(500, 8);
        JSONObject done = awaitEvent("seekdone");
        assertEquals(8, done.getInt("id"));
        assertTrue(done.getBoolean("success"));
        assertTrue(Math.abs(bridge.getCurrentTime() - 500) < 50);
    }

    @Test
    public void playerErrorsMapToPageCodes() throws Exception {
        bridge.open(base + "/tone.wav");
        // The holder may be set only after open returns, so the test waits for it before building
        // a listener on it.
        assertTrue(await(() -> holder() != null, 5_000));
        // A second listener on the same holder, called on the test thread, so errors can be
        // injected without the player actually failing.
        PlayerEventListener listener = new PlayerEventListener(holder());
        HttpDataSource.InvalidResponseCodeException forbidden = new HttpDataSource.InvalidResponseCodeException(
                403, "Forbidden", null, Map.of(), new DataSpec(android.net.Uri.parse(base)), new byte[0]);
        // Each row is an error code for PlaybackException, its cause, and the page code expected
        // in prepareerror while the player is not yet prepared.
        Object[][] table = {
                {2004, forbidden, "PLAYER_ERROR_INVALID_URI"},
                {2005, null, "PLAYER_ERROR_NO_SUCH_FILE"},
                {4003, null, "PLAYER_ERROR_NOT_SUPPORTED_FORMAT"},
                {2000, new IOException(new SocketTimeoutException()), "PLAYER_ERROR_CONNECTION_TIMEOUT"},
                {1000, new IOException("reset"), "PLAYER_ERROR_CONNECTION_FAILED"},
                {7000, null, "PLAYER_ERROR_GENERIC"},
        };
        for (Object[] row : table) {
            RecordingWebView.scripts.clear();
            listener.onPlayerError(new PlaybackException("test", (Throwable) row[1], (Integer) row[0]));
            // Read with no await, so the listener must send the event before onPlayerError
            // returns.
            assertEquals(row[2], event("prepareerror").getString("code"));
        }

        bridge.prepareAsync();
        awaitEvent("prepared");
        RecordingWebView.scripts.clear();
        // After prepare this code is expected to be absorbed: the state returns to READY, the
        // holder stays prepared and no prepared, prepareerror or error event is sent.
        listener.onPlayerError(new PlaybackException("behind", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));
        assertTrue(await(() -> "READY".equals(bridge.getState()), 5_000));
        assertTrue(holder().prepared);
        for (String type : new String[]{"prepared", "prepareerror", "error"}) {
            assertNull(event(type));
        }
        // Once prepared, an error that maps to NO_SUCH_FILE goes out as error rather than
        // prepareerror.
        listener.onPlayerError(new PlaybackException("late", null, 2005));
        assertEquals("PLAYER_ERROR_NO_SUCH_FILE", event("error").getString("code"));
    }

    @Test
    public void cuesSendOneSubtitlePerChangeUnlessSilent() throws Exception {
        bridge.open(base + "/tone.wav");
        bridge.setSilentSubtitle(false);
        // The flag reaches the holder asynchronously, so the test waits for it before calling
        // onCues.
        assertTrue(await(() -> holder() != null && !holder().silentSubtitle, 5_000));
        PlayerEventListener listener = new PlayerEventListener(holder());
        CueGroup hello = new CueGroup(List.of(new Cue.Builder().setText(" Hello ").build(),
                new Cue.Builder().setText("world").build()), 0);
        listener.onCues(hello);
        // The same group a second time is expected to send nothing, as only a change is sent.
        listener.onCues(hello);
        listener.onCues(new CueGroup(List.of(), 0));
        List<JSONObject> subtitles = events();
        // Exactly two scripts in all, one for hello and one for the empty group, which also shows
        // that open and setSilentSubtitle sent no event.
        assertEquals(2, subtitles.size());
        // Each cue text is trimmed and the cues joined with a newline, so " Hello " and "world"
        // give "Hello\nworld".
        assertEquals("Hello\nworld", subtitles.get(0).getString("text"));
        // A shown subtitle carries a duration of 10000; the clearing one carries 0 and empty text.
        assertEquals(10000, subtitles.get(0).getInt("duration"));
        assertEquals("", subtitles.get(1).getString("text"));
        assertEquals(0, subtitles.get(1).getInt("duration"));
        bridge.setSilentSubtitle(true);
        await(() -> holder().silentSubtitle, 5_000);
        listener.onCues(hello);
        // With silent on again the same group sends nothing, so the count stays at two.
        assertEquals(2, events().size());
    }

    @Test
    public void trackAndStreamingSettingsReachTheSelector() throws Exception {
        bridge.open(base + "/tone.wav");
        // Pairs of value given and bufferTimeoutMs expected: 0 gives 15000, 5 gives 5000 and 2500
        // stays 2500.
        int[][] timeouts = {{0, 15000}, {5, 5000}, {2500, 2500}};
        for (int[] t : timeouts) {
            bridge.setTimeoutForBuffering(t[0]);
            assertTrue(await(() -> holder().bufferTimeoutMs == t[1], 5_000));
        }
        bridge.prepareAsync();
        awaitEvent("prepared");
        DefaultTrackSelector selector = holder().trackSelector;
        // After prepare the text track type is disabled in the selector until
        // setSilentSubtitle(false) enables it.
        assertTrue(selector.getParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        bridge.setSilentSubtitle(false);
        assertTrue(await(() -> !selector.getParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT), 5_000));
        bridge.setSelectTrack("audio", 0);
        // Selecting audio track 0 adds one override to the selector parameters.
        assertTrue(await(() -> selector.getParameters().overrides.size() == 1, 5_000));
        bridge.setStreamingProperty("ADAPTIVE_INFO", "BITRATES=1000~5000|STARTBITRATE=HIGHEST");
        // BITRATES gives the range 1000~5000; its upper end becomes the selector's max video
        // bitrate and the holder's maxBitrate, and STARTBITRATE=HIGHEST sets startBitrate to that
        // same 5000.
        assertTrue(await(() -> selector.getParameters().maxVideoBitrate == 5000, 5_000));
        assertEquals(5000, holder().maxBitrate);
        assertEquals(5000L, holder().startBitrate);
    }

    @Test
    public void stalledServerTimesOutBuffering() throws Exception {
        // The server never answers /stall.wav during the test, so loading stalls; with a buffering
        // timeout of 1 set, the test expects bufferingstart first and then prepareerror with
        // CONNECTION_TIMEOUT.
        bridge.open(base + "/stall.wav");
        bridge.setTimeoutForBuffering(1);
        bridge.prepareAsync();
        awaitEvent("bufferingstart");
        assertEquals("PLAYER_ERROR_CONNECTION_TIMEOUT", awaitEvent("prepareerror").getString("code"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void displayRectAndResizeMode() throws Exception {
        WebView webView = activity.getWebView();
        // Robolectric's WebView never takes a size from layout: give it a 1920x1080 frame.
        for (String name : new String[]{"mRight", "mBottom"}) {
            Field field = View.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(webView, name.equals("mRight") ? 1920 : 1080);
        }
        // xhdpi gives density 2, and the rect is expected in density-independent units: (10, 20,
        // 100, 50) becomes a 200 × 100 box at margins 20 and 40 in pixels.
        bridge.setDisplayRect(10, 20, 100, 50);
        // The main looper is idled so any work queued there runs before the params are read.
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) activity.playerSurface.getLayoutParams();
        assertEquals(List.of(200, 100, 20, 40), List.of(box.width, box.height, box.leftMargin, box.topMargin));
        // 960 × 540 at the origin scales to 1920 × 1080, the whole WebView, which the surface is
        // expected to fill with MATCH_PARENT instead of fixed sizes.
        bridge.setDisplayRect(0, 0, 960, 540);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.playerSurface.getLayoutParams().width);

        // Pairs of mode given and mode read back: " Fill" and "zoom" both become zoom, and
        // anything else, here stretch, becomes the empty name.
        String[][] modes = {{" Fill", "zoom"}, {"zoom", "zoom"}, {"stretch", ""}};
        for (String[] mode : modes) {
            bridge.setResizeMode(mode[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(mode[1], bridge.getResizeMode());
            // An empty mode name goes with RESIZE_MODE_FIT on the surface, zoom with
            // RESIZE_MODE_ZOOM.
            assertEquals(mode[1].isEmpty() ? AspectRatioFrameLayout.RESIZE_MODE_FIT : AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
                    activity.playerSurface.getResizeMode());
        }
    }
}
