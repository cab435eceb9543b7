/*
 * Stand-in for AndroidX's SavedStateRegistry: each provider's Bundle is saved under its key and
 * handed back, once, after re-creation.
 */
package unnamed;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike AndroidX, which throws when state is consumed before restoring, this stub then returns
 * null.
 */
public final class StateRegistry {
    private final Map<String, AppCompatStateProvider> providers = new LinkedHashMap<>();
    private Bundle restored;

    public void registerProvider(String key, AppCompatStateProvider provider) {
        if (providers.containsKey(key)) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
        providers.put(key, provider);
    }

    public Bundle consumeRestoredState(String key) {
        if (restored == null) {
            return null;
        }
        Bundle state = restored.getBundle(key);
        restored.remove(key);
        return state;
    }

    void restore(Bundle state) {
        restored = state;
    }

    Bundle save() {
        Bundle out = new Bundle();
        for (Map.Entry<String, AppCompatStateProvider> entry : providers.entrySet()) {
            out.putBundle(entry.getKey(), entry.getValue().saveState());
        }
        return out;
    }
}
