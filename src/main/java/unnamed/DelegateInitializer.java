/*
 * Supplies the value of one of PlatformBridge's lazily computed identifiers: the byte id fixed at
 * construction picks which forwarding call invoke runs, so one class backs three lazy fields.
 */
package unnamed;

import com.solmeren.app.bridge.PlatformBridge;

import kotlin.jvm.functions.Function0;

/** Computes a PlatformBridge lazy by id: 0 device hash, 1 pseudo-MAC, 2 DUID. */
public final class DelegateInitializer implements Function0<Object> {
    public final PlatformBridge bridge;
    public final byte id;

    public DelegateInitializer(PlatformBridge bridge, byte id) {
        this.bridge = bridge;
        this.id = id;
    }

    @Override
    public Object invoke() {
        // Any id other than 0 or 1 falls through to the DUID.
        switch (id) {
            case 0:
                return PlatformBridge.forwardDeviceHash(bridge);
            case 1:
                return PlatformBridge.forwardPseudoMac(bridge);
            default:
                return PlatformBridge.forwardDuid(bridge);
        }
    }
}
