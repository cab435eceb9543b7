package unnamed;

import com.solmeren.app.player.PlayerBridge;

import org.json.JSONException;

/** The PlayerHolder's link to its bridge: publishes snapshots and sends events to the page. */
public final class PlayerListener {
    public final PlayerBridge bridge;
    public final byte id;

    public PlayerListener(PlayerBridge bridge, byte id) {
        this.bridge = bridge;
        this.id = id;
    }

    public void publish(PlaybackSnapshot snapshot) {
        bridge.snapshot = snapshot;
    }

    public void emit(String type, JsonField... fields) throws JSONException {
        bridge.emit(type, fields);
    }
}
