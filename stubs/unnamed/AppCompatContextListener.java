/*
 * Stand-in for AppCompat's context-available listener: at the start of onCreate it takes back the
 * "androidx:appcompat" state saved before re-creation.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

public final class AppCompatContextListener {
    public final CompatActivity activity;
    public Bundle restoredState;

    public AppCompatContextListener(CompatActivity activity) {
        this.activity = activity;
    }

    public void onContextAvailable(Context context) {
        restoredState = activity.savedStateController.registry.consumeRestoredState("androidx:appcompat");
    }
}
