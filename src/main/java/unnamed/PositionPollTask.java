package unnamed;

/** Publishes the player's snapshot every 250 ms while the engine lives. */
public final class PositionPollTask implements Runnable {
    public final PlayerHolder holder;

    public PositionPollTask(PlayerHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        if (holder.engine != null) {
            holder.publishSnapshot();
            holder.handler.postDelayed(this, 250L);
        }
    }
}
