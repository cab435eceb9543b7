package unnamed;

import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;

/** One track of the player's list: its page index, C.TRACK_TYPE_* type and where it sits. */
public final class TrackInfo {
    public final int index;
    public final int type;
    public final TrackGroup group;
    public final int trackIndex;
    public final Format format;
    public final boolean selected;
    public final boolean supported;

    public TrackInfo(int index, int type, TrackGroup group, int trackIndex, Format format, boolean selected, boolean supported) {
        this.index = index;
        this.type = type;
        this.group = group;
        this.trackIndex = trackIndex;
        this.format = format;
        this.selected = selected;
        this.supported = supported;
    }
}
