package unnamed;

import android.content.Intent;

import com.solmeren.app.bridge.PlatformBridge;

/** Runs a PlatformBridge action with an argument on the UI thread, by id: 21 open URL, 22 orientation. */
public final class BridgeRunnable implements Runnable {
    public final PlatformBridge bridge;
    public final Object argument;
    public final byte id;

    public BridgeRunnable(PlatformBridge bridge, Object argument, byte id) {
        this.bridge = bridge;
        this.argument = argument;
        this.id = id;
    }

    @Override
    public void run() {
        if (id == 21) {
            PlatformBridge.forwardOpenUrl(bridge, (Intent) argument);
        } else {
            PlatformBridge.forwardSetOrientation(bridge, (String) argument);
        }
    }
}
