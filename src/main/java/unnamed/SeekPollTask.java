/*
 * Polls every 50 ms until the engine it was made for reaches READY or ENDED, then answers every
 * pending seek id with success, cancels the seek timeout and publishes a fresh snapshot.
 */
package unnamed;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

/** Waits for a seek to land, then tells the page that each pending seek is done. */
public final class SeekPollTask implements Runnable {
    public final ExoPlayer engine;
    public final PlayerHolder holder;
    public final byte id;

    public SeekPollTask(ExoPlayer engine, PlayerHolder holder, byte id) {
        this.engine = engine;
        this.holder = holder;
        this.id = id;
    }

    @Override
    public void run() {
        PlayerHolder p = holder;
        // releaseEngine sets engine to null and a new engine replaces it, so either case ends the
        // polling without answering the pending seeks.
        if (p.engine != engine) {
            return;
        }
        int state = engine.getPlaybackState();
        if (state != Player.STATE_READY && state != Player.STATE_ENDED) {
            p.handler.postDelayed(this, 50L);
            return;
        }
        for (Integer seekId : p.pendingSeekTargets) {
            p.emit("seekdone", new JsonField("id", seekId), new JsonField("success", Boolean.TRUE));
        }
        p.pendingSeekTargets.clear();
        if (p.seekTimeout != null) {
            p.handler.removeCallbacks(p.seekTimeout);
            p.seekTimeout = null;
        }
        p.publishSnapshot();
    }
}
