/*
 * Routes one consumed value to one of four handlers chosen by the byte id fixed at construction: 0
 * for configuration changes, 1 for trim-memory levels, 2 for BoolEvent and any other id for
 * FlagEvent. accept casts the value to the type its id implies, so a value of another type fails
 * with ClassCastException. Each handler takes a snapshot of the owner's listeners and calls
 * Notifier.dispatch once, at the first non-null listener; an empty or all-null snapshot dispatches
 * nothing.
 */
package unnamed;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

public final class SwitchConsumer implements ValueConsumer {
    public final byte id;
    public final ManagerOwner owner;

    public SwitchConsumer(ManagerOwner owner, byte id) {
        this.id = id;
        this.owner = owner;
    }

    private final void onTrimMemory(Integer level) {
        // Lower trim levels are ignored; only TRIM_MEMORY_COMPLETE can dispatch.
        if (level.intValue() == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            Iterable listeners = this.owner.listeners.snapshotListeners();
            for (Object listener : listeners) {
                if (listener == null) {
                    continue;
                } else {
                    Notifier.dispatch();
                    return;
                }
            }
        }
    }

    private final void onConfigurationChanged(Configuration configuration) {
        Iterable listeners = this.owner.listeners.snapshotListeners();
        for (Object listener : listeners) {
            if (listener != null) {
                Notifier.dispatch();
                return;
            }
        }
    }

    private final void onBoolEvent(BoolEvent event) {
        boolean value = event.value;
        Iterable listeners = this.owner.listeners.snapshotListeners();
        for (Object listener : listeners) {
            if (listener != null) {
                Notifier.dispatch();
                return;
            }
        }
    }

    private final void onFlagEvent(FlagEvent event) {
        boolean value = event.value;
        Iterable listeners = this.owner.listeners.snapshotListeners();
        for (Object listener : listeners) {
            if (listener != null) {
                Notifier.dispatch();
                return;
            }
        }
    }

    @Override
    public final void accept(Object it) {
        switch (this.id) {
            case 0:
                onConfigurationChanged((Configuration) it);
                return;
            case 1:
                // The Integer is unboxed in onTrimMemory, so a null value throws
                // NullPointerException.
                onTrimMemory((Integer) it);
                return;
            case 2:
                onBoolEvent((BoolEvent) it);
                return;
            default:
                onFlagEvent((FlagEvent) it);
                return;
        }
    }
}
