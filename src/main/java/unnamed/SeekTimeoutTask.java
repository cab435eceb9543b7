/*
 * Answers each pending seek id with a failed seekdone carrying PLAYER_ERROR_SEEK_FAILED, then
 * empties the list and clears the holder's reference to this task, leaving SeekPollTask nothing to
 * report or cancel.
 */
package unnamed;

/** Fails the seeks still pending when the seek timeout runs out. */
public final class SeekTimeoutTask implements Runnable {
    public final PlayerHolder holder;
    public final byte id;

    public SeekTimeoutTask(PlayerHolder holder, byte id) {
        this.holder = holder;
        this.id = id;
    }

    @Override
    public void run() {
        PlayerHolder p = holder;
        for (Integer seekId : p.pendingSeekTargets) {
            p.emit("seekdone", new JsonField("id", seekId), new JsonField("success", Boolean.FALSE),
                    new JsonField("code", "PLAYER_ERROR_SEEK_FAILED"));
        }
        p.pendingSeekTargets.clear();
        p.seekTimeout = null;
    }
}
