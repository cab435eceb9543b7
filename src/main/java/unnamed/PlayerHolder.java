/*
 * Keeps the main-thread state of one media player for the page's player bridge and runs the tasks
 * around it. createEngine builds an ExoPlayer from the stored bitrate and subtitle settings and
 * attaches a PlayerEventListener; releaseEngine cancels the position poll, buffering watch and
 * seek timeout on the shared handler before releasing the engine and resetting its flags.
 * publishSnapshot turns the flags and engine position into a PlaybackSnapshot passed out through
 * the PlayerListener, and the position poll repeats it every 250 ms. The buffering watch and
 * SeekPollTask compare engine with the player they started on, so a replaced or released engine
 * stops them.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.solmeren.app.MainActivity;
import com.solmeren.app.player.PlayerBridge;

import java.util.ArrayList;
import java.util.List;

/**
 * The player state behind PlayerBridge, used on the main thread only: the ExoPlayer and its track
 * selector, the source and the settings the page gave, and the tasks that watch playback.
 */
public final class PlayerHolder {
    /** The buffered media, in ms, that the buffering progress counts as 100 percent. */
    private static final long BUFFER_FOR_PLAYBACK_MS = 2500L;

    public final MainActivity activity;
    public final PlayerView view;
    public final String userAgent;
    public final PlayerListener link;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rebuilt by clearTracks; its json goes into every published snapshot.
     */
    public final TrackSnapshot snapshot = new TrackSnapshot();
    /**
     * One poll instance for the holder's whole life, so releaseEngine can remove it from the
     * handler by identity.
     */
    public final PositionPollTask positionPoll = new PositionPollTask(this);
    /**
     * Page seek ids still awaiting an answer: SeekPollTask reports them as successes,
     * SeekTimeoutTask as failures, and each clears the list so an id is answered once;
     * releaseEngine drops them with no answer.
     */
    public final List<Integer> pendingSeekTargets = new ArrayList<>();

    public ExoPlayer engine;
    public DefaultTrackSelector trackSelector;
    public String url;
    /**
     * While false, publishSnapshot reports STATE_NONE whatever the engine is doing.
     */
    public boolean sourceSet;
    public boolean prepared;
    public boolean buffering;
    public boolean ended;
    public boolean restartOnPlay;
    public boolean playWhenReady;
    /**
     * Starts at -1 so the first progress value, even 0, is larger and gets emitted.
     */
    public int bufferPercent = -1;
    /**
     * How long buffering may last before the buffering watch fails playback.
     */
    public int bufferTimeoutMs = 15000;
    /**
     * Integer.MAX_VALUE leaves the video bitrate uncapped when createEngine applies it.
     */
    public int maxBitrate = Integer.MAX_VALUE;
    public long startBitrate;
    /**
     * True turns text tracks off in the selector built by createEngine.
     */
    public boolean silentSubtitle = true;
    public TrackSelectionOverride textOverride;
    public String lastSubtitle;
    /**
     * The pending seek timeout, kept so SeekPollTask and releaseEngine can cancel it; null when
     * none is pending.
     */
    public SeekTimeoutTask seekTimeout;
    public int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    /**
     * The current buffering watch, replaced on each bufferingStarted call and cleared by
     * releaseEngine.
     */
    private Runnable bufferWatch;

    public PlayerHolder(MainActivity activity, PlayerView view, String userAgent, PlayerListener link) {
        this.activity = activity;
        this.view = view;
        this.userAgent = userAgent;
        this.link = link;
    }

    /**
     * Returns a new player without storing it in engine; only trackSelector is overwritten here,
     * so it always belongs to the newest player built.
     */
    public ExoPlayer createEngine() {
        DefaultTrackSelector selector = new DefaultTrackSelector(activity);
        DefaultTrackSelector.Parameters.Builder parameters = selector.buildUponParameters()
                .setMaxVideoBitrate(maxBitrate)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, silentSubtitle);
        if (textOverride != null) {
            parameters.addOverride(textOverride);
        }
        selector.setParameters(parameters);
        trackSelector = selector;
        ExoPlayer.Builder builder = new ExoPlayer.Builder(activity).setTrackSelector(selector);
        // Only a positive startBitrate replaces the default bandwidth meter; 0 keeps the meter's
        // own initial estimate.
        if (startBitrate > 0L) {
            builder.setBandwidthMeter(new DefaultBandwidthMeter.Builder(activity).setInitialBitrateEstimate(startBitrate).build());
        }
        ExoPlayer player = builder.build();
        // The listener holds this holder, so player events update the shared flags and tasks.
        player.addListener(new PlayerEventListener(this));
        return player;
    }

    /** HLS for .m3u8, progressive otherwise, over HTTP with the bridge's user agent. */
    public MediaSource buildMediaSource(String url) {
        // Cross-protocol redirects are allowed so an http source may redirect to https and the
        // reverse.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setAllowCrossProtocolRedirects(true);
        return new DefaultMediaSourceFactory(http).createMediaSource(MediaItem.fromUri(url));
    }

    public void releaseEngine() {
        // Tasks are removed before the engine is released so none of them runs against a released
        // player; url, sourceSet and the page's settings are kept for the next engine.
        handler.removeCallbacks(positionPoll);
        if (bufferWatch != null) {
            handler.removeCallbacks(bufferWatch);
            bufferWatch = null;
        }
        if (seekTimeout != null) {
            handler.removeCallbacks(seekTimeout);
            seekTimeout = null;
        }
        view.setPlayer(null);
        if (engine != null) {
            engine.release();
        }
        engine = null;
        trackSelector = null;
        prepared = false;
        buffering = false;
        ended = false;
        pendingSeekTargets.clear();
    }

    /**
     * Unlike releaseEngine, leaves the engine and tasks alone but also clears restartOnPlay and
     * playWhenReady.
     */
    public void resetState() {
        prepared = false;
        buffering = false;
        ended = false;
        restartOnPlay = false;
        playWhenReady = false;
    }

    public void clearTracks() {
        snapshot.tracks = new ArrayList<>();
        snapshot.json = "[]";
        lastSubtitle = null;
    }

    /**
     * The state is picked by the first matching case: no source gives NONE, a missing or
     * unprepared engine IDLE, an ended one READY, an engine set to play PLAYING, and a page that
     * asked to play while the engine is not playing PAUSED; for example, source set, prepared,
     * engine paused and playWhenReady true gives PAUSED.
     */
    public void publishSnapshot() {
        ExoPlayer e = engine;
        String state;
        if (!sourceSet) {
            state = PlayerBridge.STATE_NONE;
        } else if (e == null || !prepared) {
            state = PlayerBridge.STATE_IDLE;
        } else if (ended) {
            state = PlayerBridge.STATE_READY;
        } else if (e.getPlayWhenReady()) {
            state = PlayerBridge.STATE_PLAYING;
        } else if (playWhenReady) {
            state = PlayerBridge.STATE_PAUSED;
        } else {
            state = PlayerBridge.STATE_READY;
        }
        long position = e == null ? 0L : e.getCurrentPosition();
        // An unknown duration, such as before the media reports one, is published as 0; position
        // and duration are narrowed to int ms.
        long duration = e == null ? C.TIME_UNSET : e.getDuration();
        link.publish(new PlaybackSnapshot((int) position, duration == C.TIME_UNSET ? 0 : (int) duration, state, snapshot.json));
    }

    /**
     * A failed send is logged and swallowed, so main-thread callers never see the bridge's
     * JSONException or other failure.
     */
    public void emit(String type, JsonField... fields) {
        try {
            link.emit(type, fields);
        } catch (Exception e) {
            Log.w("VxPlayer", "emit " + type + " failed: " + e.getMessage());
        }
    }

    /**
     * Reports buffering progress every 250 ms, and fails playback as a connection timeout once
     * buffering has lasted bufferTimeoutMs.
     */
    public void bufferingStarted(ExoPlayer player) {
        // Only one watch runs at a time: a new buffering start cancels the old one and restarts
        // the timeout clock.
        if (bufferWatch != null) {
            handler.removeCallbacks(bufferWatch);
        }
        long since = SystemClock.uptimeMillis();
        bufferWatch = new Runnable() {
            @Override
            public void run() {
                // Stops once buffering ends or the engine is replaced, since the watch never
                // removes itself otherwise.
                if (engine != player || !buffering) {
                    return;
                }
                if (SystemClock.uptimeMillis() - since >= bufferTimeoutMs) {
                    // The timeout goes through a fresh PlayerEventListener as an
                    // ERROR_CODE_TIMEOUT error, taking the same path as an error raised by the
                    // player.
                    new PlayerEventListener(PlayerHolder.this).onPlayerError(
                            new PlaybackException("buffering timeout", null, PlaybackException.ERROR_CODE_TIMEOUT));
                    return;
                }
                // Buffered ms over 2500, capped at 99: 1800 ms buffered gives 1800*100/2500 = 72
                // percent.
                int percent = (int) Math.min(99L, player.getTotalBufferedDuration() * 100L / BUFFER_FOR_PLAYBACK_MS);
                // Only values above the last one sent are emitted, so the reported progress never
                // goes down.
                if (percent > bufferPercent) {
                    bufferPercent = percent;
                    emit("bufferingprogress", new JsonField("percent", percent));
                }
                handler.postDelayed(this, 250L);
            }
        };
        handler.postDelayed(bufferWatch, 250L);
    }

    /** At READY and at ENDED: after the end, play() starts again from 0. */
    public void updateState(Object reason, boolean changed) {
        restartOnPlay = ended;
    }
}
