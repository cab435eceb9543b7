package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The current track list and its JSON for the page. */
public final class TrackSnapshot {
    public List<TrackInfo> tracks = new ArrayList<>();
    public String json = "[]";
}
