package unnamed;

/** What the player bridge's getters answer: position and duration in ms, state, track list JSON. */
public final class PlaybackSnapshot {
    public static final PlaybackSnapshot EMPTY = new PlaybackSnapshot(0, 0, "NONE", "[]");

    public final int currentTime;
    public final int duration;
    public final String state;
    public final String totalTrackInfo;

    public PlaybackSnapshot(int currentTime, int duration, String state, String totalTrackInfo) {
        this.currentTime = currentTime;
        this.duration = duration;
        this.state = state;
        this.totalTrackInfo = totalTrackInfo;
    }
}
