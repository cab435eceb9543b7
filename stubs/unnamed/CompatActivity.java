/*
 * Stand-in for the AndroidX activity plumbing (ComponentActivity) that MainActivity builds on: a
 * saved-state registry, context-available listeners and the Back dispatcher.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;

public class CompatActivity extends Activity {
    private static final String STATE_KEY = "androidx.lifecycle.BundlableSavedStateRegistry.key";

    /** Holds the registry whose providers' state is saved with the activity. */
    public static final class SavedStateController {
        public final StateRegistry registry = new StateRegistry();
    }

    public final SavedStateController savedStateController = new SavedStateController();
    public final Lazy<BackDispatcher> backDispatcherLazy = LazyKt.lazy(() -> new BackDispatcher(this));
    private final List<AppCompatContextListener> contextListeners = new ArrayList<>();

    /**
     * A listener added after onCreate is never called in this stub, unlike AndroidX's
     * ContextAwareHelper, which calls it at once when the context is already available.
     */
    public final void addContextListener(AppCompatContextListener listener) {
        contextListeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        savedStateController.registry.restore(savedInstanceState == null ? null : savedInstanceState.getBundle(STATE_KEY));
        for (AppCompatContextListener listener : contextListeners) {
            listener.onContextAvailable(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(STATE_KEY, savedStateController.registry.save());
    }

    @Override
    public void onBackPressed() {
        backDispatcherLazy.getValue().onBackPressed();
    }
}
