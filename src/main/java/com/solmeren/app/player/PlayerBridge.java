/*
 * Exposes a media player to JavaScript running in the activity's WebView, and reports player
 * events back to the page. Calls from the page arrive on a WebView background thread. Every
 * command that touches the player is posted through onMain to the main looper, where player()
 * lazily builds the one PlayerHolder all commands share. Getters instead read the volatile
 * snapshot, so they answer at once without waiting for the main thread. The expected order is
 * open, then prepareAsync, then play, pause and seekTo; before prepareAsync there is no engine, so
 * play and pause do nothing, seekTo reports failure, and the other setters only store values on
 * the holder.
 */
package com.solmeren.app.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.solmeren.app.MainActivity;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DpConverter;
import unnamed.JsonField;
import unnamed.PlaybackSnapshot;
import unnamed.PlayerAction;
import unnamed.PlayerBridgeCompanion;
import unnamed.PlayerHolder;
import unnamed.PlayerListener;
import unnamed.PositionPollTask;
import unnamed.SeekPollTask;
import unnamed.SeekTimeoutTask;
import unnamed.TrackInfo;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * JS ↔ Native bridge.
 *   → @JavascriptInterface metódusok (a lejátszót érintők a fő szálra dobva).
 * Native → JS: evaluateJavascript("window.__vx&&__vx.player.emit(…)").
 */
@SuppressWarnings("unused") // a metódusokat a JS-oldal hívja
public final class PlayerBridge {

    /**
     * The values getState hands to the page; open stores IDLE straight into the snapshot, while
     * the other states reach it only through the holder's snapshot publishing.
     */
    public static final String STATE_NONE = "NONE";
    public static final String STATE_IDLE = "IDLE";
    public static final String STATE_READY = "READY";
    public static final String STATE_PLAYING = "PLAYING";
    public static final String STATE_PAUSED = "PAUSED";

    private static final String TAG = "SolmeRen";

    public static final PlayerBridgeCompanion Companion = new PlayerBridgeCompanion();

    public final MainActivity activity;
    private final String userAgent;
    /**
     * Bound to the main looper, because the player and all views must be touched on the UI thread,
     * while JavascriptInterface calls arrive on another thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Az utolsó setDisplayRect css-téglalapja – a méretváltozás utáni újra-alkalmazáshoz. */
    private int[] lastRect;
    /**
     * Guards against adding a second layout listener on each setDisplayRect call; one listener
     * that reads lastRect is enough.
     */
    private boolean layoutListenerInstalled;
    /** Lusta: az első parancs hozza létre (player()). */
    private PlayerHolder playerOrNull;
    /** Pillanatkép a lejátszó állapotáról; a getterek ebből olvasnak, bármely szálról. */
    public volatile PlaybackSnapshot snapshot = PlaybackSnapshot.EMPTY;
    /**
     * Holds either "zoom" or an empty string. It is written on the JS thread before the
     * main-thread work runs, so getResizeMode sees the new mode at once.
     */
    private volatile String resizeModeName = "";

    public PlayerBridge(MainActivity activity, String appVersion) {
        this.activity = activity;
        // The version is appended to a fixed browser-style prefix; player() passes this string to
        // PlayerHolder.
        this.userAgent = "Mozilla/5.0 (Linux; Android) Visionix/".concat(appVersion);
    }

    /** A fő szálra dobja az action-t; a kivételt logolja. */
    private void onMain(String method, PlayerAction action) {
        // Even a call made on the main thread is posted rather than run inline. The Handler queue
        // is FIFO, so commands run in the order the page issued them, and each one sees the state
        // left by the one before.
        main.post(() -> {
            try {
                // The holder is created here on first use, so it is only ever built on the main
                // thread.
                action.run(player());
            } catch (Exception e) {
                // The exception is swallowed after logging, so one bad command does not crash the
                // main looper or stop later commands.
                Log.e(TAG, method + " failed", e);
            }
        });
    }

    private PlayerHolder player() {
        // Returns the cached holder after the first call; the listener built below gets this
        // bridge, so holder events can come back through emit.
        PlayerHolder existing = playerOrNull;
        if (existing != null) {
            return existing;
        }
        PlayerView view = activity.playerSurface;
        return playerOrNull = new PlayerHolder(activity, view, userAgent, new PlayerListener(this, (byte) 5));
    }

    public final void onActivityPause() {
    }

    public void onActivityResume() {
    }

    public void onActivityStop() {
        // Reads the field directly instead of calling player(), so stopping the activity never
        // creates a holder that was not there.
        PlayerHolder existing = playerOrNull;
        if (existing != null) {
            ExoPlayer engine = existing.engine;
            // Pauses only a playing engine and publishes a new snapshot, so the page's state
            // getters report the pause.
            if (engine != null && engine.isPlaying()) {
                engine.setPlayWhenReady(false);
                existing.publishSnapshot();
            }
        }
    }

    public final void release() {
        // Unlike close, this runs on the caller's thread without posting, and it resets the
        // snapshot even when no holder exists yet.
        PlayerHolder existing = playerOrNull;
        if (existing != null) {
            existing.releaseEngine();
            existing.clearTracks();
            existing.sourceSet = false;
            existing.url = null;
            existing.publishSnapshot();
        }
        snapshot = PlaybackSnapshot.EMPTY;
    }

    // ─── JS → native ───

    @JavascriptInterface
    public void open(String url) {
        // Null and blank input both end up as "", so "  " is rejected the same way as null.
        String u = url == null ? null : StringsKt.trim(url).toString();
        if (u == null) {
            u = "";
        }
        if (u.isEmpty()) {
            Log.w(TAG, "open(): empty url");
            return;
        }
        // Az állapot azonnal IDLE-re áll.
        snapshot = new PlaybackSnapshot(0, 0, STATE_IDLE, "[]");
        // Copied to an effectively final local so the posted lambda can capture it.
        String source = u;
        onMain("open", arg -> {
            PlayerHolder p = (PlayerHolder) arg;
            // The old engine is released and the per-source settings (buffer timeout 15000 ms, no
            // bitrate cap, subtitles muted, no chosen text track) go back to defaults, so nothing
            // carries over from the previous stream. Playback only starts after prepareAsync.
            p.releaseEngine();
            p.url = source;
            p.sourceSet = true;
            p.clearTracks();
            p.bufferTimeoutMs = 15000;
            p.maxBitrate = Integer.MAX_VALUE;
            p.startBitrate = 0L;
            p.silentSubtitle = true;
            p.textOverride = null;
            // A hitelesítő adatokat maszkoljuk a logban.
            String safe = source;
            safe = Pattern.compile("(/live/|/movie/|/series/)[^/]+/[^/]+/")
                    .matcher(safe).replaceAll("$1***/***/");
            // Second mask, case-insensitive: "?username=a&password=b" becomes
            // "?username=***&password=***"; the value runs up to the next '&'.
            safe = Pattern.compile("(username|password)=[^&]*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                    .matcher(safe).replaceAll("$1=***");
            Log.i("VxPlayer", "open ".concat(safe));
            p.publishSnapshot();
            return Unit.INSTANCE;
        });
    }

    @JavascriptInterface
    public void play() {
        onMain("play", arg -> {
            PlayerHolder p = (PlayerHolder) arg;
            ExoPlayer engine = p.engine;
            // With no engine yet (before prepareAsync, or after stop/close) the call does nothing
            // and publishes no snapshot.
            if (engine != null) {
                if (p.restartOnPlay) {
                    // kért újraindításnál az elejéről indít
                    engine.seekTo(0L);
                    p.restartOnPlay = false;
                }
                // The requested state is also kept on the holder, next to the engine's own flag.
                engine.setPlayWhenReady(true);
                p.playWhenReady = true;
                p.publishSnapshot();
            }
            return Unit.INSTANCE;
        });
    }

    @JavascriptInterface
    public void pause() {
        onMain("pause", arg -> {
            PlayerHolder p = (PlayerHolder) arg;
            ExoPlayer engine = p.engine;
            if (engine != null) {
                engine.setPlayWhenReady(false);
                p.publishSnapshot();
            }
            return Unit.INSTANCE;
        });
    }

    /** A lejátszót forrás nélküli alaphelyzetbe állítja. */
    @JavascriptInterface
    public void close() {
        // Set at once on the calling thread, so getState returns the empty snapshot's state even
        // before the posted work runs.
        snapshot = PlaybackSnapshot.EMPTY;
        onMain("close", arg -> {
            PlayerHolder p = (PlayerHolder) arg;
            p.releaseEngine();
            p.clearTracks();
            // Clearing sourceSet and url means a later prepareAsync emits prepareerror
            // INVALID_STATE until open is called again.
            p.sourceSet = false;
            p.url = null;
            p.publishSnapshot();
            return Unit.INSTANCE;
        });
    }

    @JavascriptInterface
    public void stop() {
        onMain("stop", arg -> {
            PlayerHolder p = (PlayerHolder) arg;
            // Unlike close, url and sourceSet are kept, so prepareAsync can rebuild the engine for
            // the same source without a new open.
            p.releaseEngine();
            p.clearTracks();
            p.publishSnapshot();
            return Unit.INSTANCE;
        });
    }

    @JavascriptInterface
    public void seekTo(int ms, int id) {
        onMain("seekTo", arg -> {
            PlayerHolder p = (PlayerHolder) arg;
            long target = ms;
            Handler h = p.handler;
            ExoPlayer engine = p.engine;
            // Every rejected seek still answers with a seekdone event carrying the caller's id, so
            // the page can match the reply to its request.
            if (engine == null || !p.prepared) {
                p.emit("seekdone", new JsonField("id", id), new JsonField("success", Boolean.FALSE),
                        new JsonField("code", "PLAYER_ERROR_INVALID_STATE"));
            } else if (!engine.isCurrentMediaItemSeekable()) {
                p.emit("seekdone", new JsonField("id", id), new JsonField("success", Boolean.FALSE),
                        new JsonField("code", "PLAYER_ERROR_SEEK_FAILED"));
            } else {
                long dur = engine.getDuration();
                // With a known duration the target is capped just below the end: duration 60000
                // and ms 75000 give 59999. With an unknown duration only negative values are
                // lifted to 0.
                if (dur != C.TIME_UNSET) {
                    target = RangesKt.coerceAtMost(target, Math.max(0L, dur - 1L));
                } else {
                    target = Math.max(0L, target);
                }
                // The id is queued before the seek starts, so the polling and timeout tasks can
                // find it and report completion.
                p.pendingSeekTargets.add(id);
                // An explicit seek cancels a pending restart from the beginning, so the next play
                // does not jump back to 0.
                p.restartOnPlay = false;
                try {
                    engine.seekTo(target);
                } catch (Exception e) {
                    p.pendingSeekTargets.remove((Integer) id); // primitív id-t index-nek NE adjunk a remove-nak
                    p.emit("seekdone", new JsonField("id", id), new JsonField("success", Boolean.FALSE),
                            new JsonField("code", "PLAYER_ERROR_SEEK_FAILED"));
                    return Unit.INSTANCE;
                }
                // Starts polling at once for the seek to finish; the timeout below is the fallback
                // if it never does.
                h.post(new SeekPollTask(engine, p, (byte) 3));
                // Az időtúllépés-figyelő újraindítása.
                SeekTimeoutTask previous = p.seekTimeout;
                if (previous != null) {
                    h.removeCallbacks(previous);
                }
                h.postDelayed(p.seekTimeout = new SeekTimeoutTask(p, (byte) 26), 20000L);
                p.publishSnapshot();
            }
            return Unit.INSTANCE;
        });
    }

    /** A lejátszó nézet helye CSS-pixelben. */
    @JavascriptInterface
    public void setDisplayRect(int x, int y, int w, int h) {
        // The view work is posted because layout params may only be changed on the UI thread.
        // Failures are logged at warning level only.
        main.post(() -> {
            try {
                applyDisplayRect(x, y, w, h);
            } catch (Exception e) {
                Log.w(TAG, "setDisplayRect failed: " + e.getMessage());
            }
        });
    }

    /** A CSS-px téglalapot a WebView skálájával pixelre váltja; teljes oldalt fedő
     *  vagy érvénytelen téglalapnál MATCH_PARENT. */
    private void applyDisplayRect(int x, int y, int w, int h) {
        PlayerView pv = activity.playerSurface;
        WebView wv = activity.getWebView();
        // Without a ViewGroup parent there is nothing to lay out against, so the rectangle is
        // dropped and lastRect is not updated.
        View parent = pv.getParent() instanceof ViewGroup ? (ViewGroup) pv.getParent() : null;
        if (parent == null) {
            return;
        }
        // Stored before the listener is installed, so the listener always re-applies the latest
        // rectangle and not the one that installed it.
        lastRect = new int[]{x, y, w, h};
        if (!layoutListenerInstalled) {
            // Méretváltozáskor (pl. forgatás) az utolsó téglalapot újra alkalmazza.
            layoutListenerInstalled = true;
            parent.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                // Reacts only to a real size change, comparing new and old width and height; a
                // pure move of the parent is ignored.
                if (r - l != or - ol || b - t != ob - ot) {
                    int[] last = lastRect;
                    if (last != null) {
                        // Posted rather than run inline, so the new layout params are set after
                        // the current layout pass.
                        main.post(() -> applyDisplayRect(last[0], last[1], last[2], last[3]));
                    }
                }
            });
        }
        float scale = wv.getScale();
        // CSS pixels are converted with the WebView's scale; when that is not positive, the
        // display density is used instead.
        float s = scale > 0 ? scale : activity.getResources().getDisplayMetrics().density;
        float pageW = wv.getWidth() / s;
        float pageH = wv.getHeight() / s;
        // Fullscreen when the size is empty, when the WebView has no width yet, or when the
        // rectangle starts near the origin and matches the page within 4 CSS px either way round.
        // Example: a 1920x1080 px WebView at scale 2 gives a 960x540 page, so (0,0,960,540) and
        // (0,0,540,960) both count as fullscreen.
        boolean fullscreen = w <= 0 || h <= 0 || wv.getWidth() == 0
                || (x <= 1 && y <= 1 && Math.abs(w - pageW) <= 4 && Math.abs(h - pageH) <= 4)
                || (x <= 1 && y <= 1 && Math.abs(w - pageH) <= 4 && Math.abs(h - pageW) <= 4); // elforgatott oldalméret
        FrameLayout.LayoutParams target;
        if (fullscreen) {
            target = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            // Other rectangles are scaled by s: at scale 2, (100,50,320,180) becomes a 640x360
            // view with margins 200 and 100.
            target = new FrameLayout.LayoutParams(DpConverter.roundToInt(w * s), DpConverter.roundToInt(h * s));
            target.setMargins(DpConverter.roundToInt(x * s), DpConverter.roundToInt(y * s), 0, 0);
        }
        ViewGroup.LayoutParams current = pv.getLayoutParams();
        FrameLayout.LayoutParams cur = current instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) current : null;
        // Layout params are set only when something changed, which avoids a relayout when the page
        // sends the same rectangle again.
        if (cur == null || cur.width != target.width || cur.height != target.height
                || cur.leftMargin != target.leftMargin || cur.topMargin != target.topMargin) {
            Log.d(TAG, "setDisplayRect css(" + x + "," + y + "," + w + "," + h + ") scale=" + s + " -> "
                    + (fullscreen ? "MATCH_PARENT" : (target.width + "" + target.height + "@" + target.leftMargin + "," + target.topMargin)));
            pv.setLayoutParams(target);
        }
    }

    /** „zoom” és „fill” → RESIZE_MODE_ZOOM, minden más → RESIZE_MODE_FIT. */
    @JavascriptInterface
    public void setResizeMode(String mode) {
        // Normalised on the JS thread so that resizeModeName is updated before the posted work
        // runs.
        String normalized = mode == null ? null : StringsKt.trim(mode).toString().toLowerCase(Locale.ROOT);
        resizeModeName = "zoom".equals(normalized) || "fill".equals(normalized) ? "zoom" : "";
        onMain("setResizeMode", arg -> {
            PlayerHolder p = (PlayerHolder) arg;
            String m = normalized == null ? null : StringsKt.trim(normalized).toString().toLowerCase(Locale.ROOT);
            int rm = "zoom".equals(m) || "fill".equals(m)
                    ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    : AspectRatioFrameLayout.RESIZE_MODE_FIT;
            p.resizeMode = rm;
            // The mode is kept on the holder as well, so setDisplayMethod can apply it again
            // later.
            p.view.setResizeMode(rm);
            return Unit.INSTANCE;
        });
    }

    @JavascriptInterface
    public String getResizeMode() {
        // Returns "zoom" for zoom or fill and "" for every other mode, including the default fit.
        return resizeModeName;
    }

    /** A paramétert nem használja; az aktuális átméretezési módot alkalmazza újra. */
    @JavascriptInterface
    public void setDisplayMethod(String ignored) {
        onMain("setDisplayMethod", arg -> {
            PlayerHolder p = (PlayerHolder) arg;
            // The stored holder mode is applied again; on a new holder this is whatever default
            // PlayerHolder sets.
            p.view.setResizeMode(p.resizeMode);
            return Unit.INSTANCE;
        });
    }

    @JavascriptInterface
    public void prepareAsync() {
        onMain("prepareAsync", arg -> {
            PlayerHolder p = (PlayerHolder) arg;
            PositionPollTask poll = p.positionPoll;
            Handler h = p.handler;
            String u = p.url;
            // Forrás nélkül INVALID_STATE.
            if (!p.sourceSet || u == null) {
                p.emit("prepareerror", new JsonField("code", "PLAYER_ERROR_INVALID_STATE"));
            } else {
                // Any earlier engine and its track list are dropped first, so calling prepareAsync
                // again rebuilds playback from scratch.
                p.releaseEngine();
                p.clearTracks();
                try {
                    ExoPlayer e = p.createEngine();
                    p.engine = e;
                    e.setMediaSource(p.buildMediaSource(u));
                    // The engine is prepared paused; playback waits for an explicit play.
                    e.setPlayWhenReady(false);
                    e.prepare();
                    p.view.setPlayer(e);
                    // The poll task is removed before it is posted again, so repeated prepares
                    // keep a single 250 ms position-poll chain instead of several.
                    h.removeCallbacks(poll);
                    h.postDelayed(poll, 250L);
                } catch (Exception e) {
                    Log.e("VxPlayer", "prepare failed", e);
                    // On failure the half-built engine is released before the error event, and a
                    // snapshot is still published below so the page's state stays current.
                    p.releaseEngine();
                    p.emit("prepareerror", new JsonField("code", "PLAYER_ERROR_INVALID_OPERATION"));
                }
                p.publishSnapshot();
            }
            return Unit.INSTANCE;
        });
    }

    @JavascriptInterface
    public final int getCurrentTime() {
        // These getters run on the JS thread and read only the volatile snapshot, so they may lag
        // the player by up to one publish.
        return snapshot.currentTime;
    }

    @JavascriptInterface
    public final int getDuration() {
        return snapshot.duration;
    }

    @JavascriptInterface
    public final String getState() {
        return snapshot.state;
    }

    // ─── Sávlista + választás ───

    @JavascriptInterface
    public String getTotalTrackInfo() {
        // A JSON text built by the holder; open resets it to "[]" until tracks are known.
        return snapshot.totalTrackInfo;
    }

    /** Sáv kiválasztása típus (AUDIO/VIDEO/TEXT) és index alapján. */
    @JavascriptInterface
    public void setSelectTrack(String type, int index) {
        onMain("setSelectTrack", arg -> {
            PlayerHolder p = (PlayerHolder) arg;
            // Case-insensitive; any type other than AUDIO, VIDEO or TEXT keeps -1, which matches
            // no track, so it ends in the "no such track" warning.
            String t = type == null ? null : type.toUpperCase(Locale.ROOT);
            int taken = -1; // ismeretlen típus
            if (t != null) {
                switch (t) {
                    case "AUDIO":
                        taken = C.TRACK_TYPE_AUDIO;
                        break;
                    case "VIDEO":
                        taken = C.TRACK_TYPE_VIDEO;
                        break;
                    case "TEXT":
                        taken = C.TRACK_TYPE_TEXT;
                        break;
                }
            }
            DefaultTrackSelector ts = p.trackSelector;
            // Before prepareAsync there is no selector, and the call is silently ignored.
            if (ts != null) {
                TrackInfo chosen = null;
                // Matches the page's index and type against the holder's snapshot track list; the
                // override then uses the track's group and its position within that group.
                for (TrackInfo track : p.snapshot.tracks) {
                    if (track.index == index && track.type == taken) {
                        chosen = track;
                        break;
                    }
                }
                if (chosen == null) {
                    Log.w("VxPlayer", "setSelectTrack(" + type + ", " + index + "): no such track");
                } else {
                    TrackSelectionOverride override = new TrackSelectionOverride(chosen.group, CollectionsKt.listOf(chosen.trackIndex));
                    DefaultTrackSelector.Parameters params = ts.getParameters();
                    DefaultTrackSelector.Parameters.Builder b = params.buildUpon();
                    b.addOverride(override);
                    // Choosing a text track also turns subtitles back on: the text type is enabled
                    // and the silent flag cleared.
                    if (taken == C.TRACK_TYPE_TEXT) {
                        p.textOverride = override; // setSilentSubtitle(false) ezt alkalmazza újra
                        p.silentSubtitle = false;
                        b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
                    }
                    ts.setParameters(b);
                }
            }
            return Unit.INSTANCE;
        });
    }

    @JavascriptInterface
    public void setSilentSubtitle(boolean silent) {
        onMain("setSilentSubtitle", arg -> {
            PlayerHolder p = (PlayerHolder) arg;
            // The flag is stored even without a selector, but it is not applied to the player
            // then.
            p.silentSubtitle = silent;
            DefaultTrackSelector ts = p.trackSelector;
            if (ts != null) {
                DefaultTrackSelector.Parameters.Builder b = ts.getParameters().buildUpon();
                b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, silent);
                // Unmuting re-adds the last chosen text override, so the track picked earlier
                // through setSelectTrack comes back.
                if (!silent) {
                    TrackSelectionOverride override = p.textOverride;
                    if (override != null) {
                        b.addOverride(override);
                    }
                }
                ts.setParameters(b);
                if (silent) {
                    // Muting forgets the last shown subtitle.
                    p.lastSubtitle = null;
                }
            }
            return Unit.INSTANCE;
        });
    }

    /** ≤0 → alapértelmezett 15000; 1000 alatt másodpercnek veszi. */
    @JavascriptInterface
    public void setTimeoutForBuffering(int ms) {
        onMain("setTimeoutForBuffering", arg -> {
            PlayerHolder p = (PlayerHolder) arg;
            // 0 or negative gives 15000; values under 1000 count as seconds, so 30 becomes 30000;
            // 5000 stays 5000 ms.
            int v = ms <= 0 ? 15000 : (ms < 1000 ? ms * 1000 : ms);
            p.bufferTimeoutMs = v;
            return Unit.INSTANCE;
        });
    }

    /** Csak az ADAPTIVE_INFO kulcsot kezeli: BITRATES és STARTBITRATE mezők. */
    @JavascriptInterface
    public void setStreamingProperty(String key, String value) {
        onMain("setStreamingProperty", arg -> {
            PlayerHolder p = (PlayerHolder) arg;
            // Other keys, and blank values, are ignored without any log.
            if ("ADAPTIVE_INFO".equals(key) && value != null && !StringsKt.isBlank(value)) {
                String start = "";
                int maxBitrate = Integer.MAX_VALUE;
                long startBitrate = 0L;
                // The value is a '|'-separated list of NAME=VALUE pairs; names are trimmed and
                // upper-cased. Splitting into at most 2 parts keeps any '=' inside the value.
                for (String entry : StringsKt.split(value, new char[]{'|'}, false, 0)) {
                    List<String> kv = StringsKt.split(entry, new char[]{'='}, false, 2);
                    if (kv.size() != 2) {
                        continue;
                    }
                    String name = StringsKt.trim(kv.get(0)).toString().toUpperCase(Locale.ROOT);
                    if (name.equals("BITRATES")) {
                        // BITRATES is "low~high". The low part becomes the start bitrate; the high
                        // part, capped to int range, becomes the maximum. A missing or unparsable
                        // high part means no cap.
                        List<String> range = StringsKt.split(kv.get(1), new char[]{'~'}, false, 0);
                        String lo = range.size() > 0 ? range.get(0) : null;
                        Long low = lo == null ? null : StringsKt.toLongOrNull(StringsKt.trim(lo).toString());
                        startBitrate = low != null ? low : 0L;
                        String hi = range.size() > 1 ? range.get(1) : null;
                        Long high = hi == null ? null : StringsKt.toLongOrNull(StringsKt.trim(hi).toString());
                        if (high != null) {
                            // a Format.bitrate int
                            long capped = high;
                            if (capped > Integer.MAX_VALUE) {
                                capped = Integer.MAX_VALUE;
                            }
                            maxBitrate = (int) capped;
                        } else {
                            maxBitrate = Integer.MAX_VALUE;
                        }
                        continue;
                    }
                    if (name.equals("STARTBITRATE")) {
                        start = StringsKt.trim(kv.get(1)).toString().toUpperCase(Locale.ROOT);
                    }
                }
                // 0 vagy negatív: nincs limit
                p.maxBitrate = maxBitrate > 0 ? maxBitrate : Integer.MAX_VALUE;
                long chosenStart;
                // Example: "BITRATES=500000~3000000|STARTBITRATE=LOWEST" gives a 3000000 cap and a
                // start of 500000. HIGHEST gives 3000000, AVERAGE or no STARTBITRATE gives 0, and
                // a plain number such as 800000 is used as given.
                switch (start) {
                    case "HIGHEST":
                        chosenStart = maxBitrate != Integer.MAX_VALUE ? maxBitrate : 0L;
                        break;
                    case "AVERAGE":
                    case "":
                        chosenStart = 0L;
                        break;
                    case "LOWEST":
                        chosenStart = startBitrate > 0L ? startBitrate : 0L;
                        break;
                    default:
                        Long parsed = StringsKt.toLongOrNull(start);
                        chosenStart = parsed != null ? parsed : 0L;
                        break;
                }
                p.startBitrate = chosenStart;
                // Only the video bitrate cap is pushed into a live selector here; the start
                // bitrate is only stored on the holder.
                DefaultTrackSelector ts = p.trackSelector;
                if (ts != null) {
                    DefaultTrackSelector.Parameters.Builder b = ts.getParameters().buildUpon();
                    b.setMaxVideoBitrate(p.maxBitrate);
                    ts.setParameters(b);
                }
            }
            return Unit.INSTANCE;
        });
    }

    // ─── Native → JS emit ───

    /** Eseményt küld a JS-oldalnak; a mezők null értéke JSON null lesz. */
    public final void emit(String type, JsonField... fields) throws JSONException {
        JSONObject json = new JSONObject().put("type", type);
        for (JsonField f : fields) {
            // Nulls become JSONObject.NULL because putting a plain null removes the key in
            // org.json; this way the field still appears in the event.
            json.put(f.key, f.value == null ? JSONObject.NULL : f.value);
        }
        emit(json);
    }

    public final void emit(JSONObject json) {
        // Serialised on the caller's thread, so the fields are captured before any posting.
        String script = json.toString();
        Runnable task = () -> emitScript(script);
        // Runs inline on the main thread and is posted otherwise, because evaluateJavascript must
        // be called on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        main.post(task);
    }

    private void emitScript(String script) {
        try {
            // The JSON is quoted into a JS string literal, so the page receives it as a string.
            // The window.__vx guard makes this do nothing when the page has no hook.
            activity.getWebView().evaluateJavascript("window.__vx&&__vx.player.emit(" + JSONObject.quote(script) + ")", null);
        } catch (Exception e) {
            Log.w(TAG, "emit failed: " + e.getMessage());
        }
    }
}
