package unnamed;

import com.solmeren.app.bridge.PlatformBridge;

/** Runs a PlatformBridge action on the UI thread, by id: 0 moveToBack, 1 exit. */
public final class VoidBridgeRunnable implements Runnable {
    public final PlatformBridge bridge;
    public final byte id;

    public VoidBridgeRunnable(PlatformBridge bridge, byte id) {
        this.bridge = bridge;
        this.id = id;
    }

    @Override
    public void run() {
        if (id == 0) {
            PlatformBridge.forwardMoveToBack(bridge);
        } else {
            PlatformBridge.forwardExit(bridge);
        }
    }
}
