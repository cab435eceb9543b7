package unnamed;

import com.solmeren.app.bridge.PlatformBridge;

/** Runs a PlatformBridge switch on the UI thread, by id: 0 immersive mode, 1 keep screen on. */
public final class BooleanBridgeRunnable implements Runnable {
    public final PlatformBridge bridge;
    public final boolean value;
    public final byte id;

    public BooleanBridgeRunnable(PlatformBridge bridge, boolean value, byte id) {
        this.bridge = bridge;
        this.value = value;
        this.id = id;
    }

    @Override
    public void run() {
        if (id == 0) {
            PlatformBridge.forwardSetImmersive(bridge, value);
        } else {
            PlatformBridge.forwardSetKeepScreenOn(bridge, value);
        }
    }
}
