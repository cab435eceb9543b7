/*
 * Stand-in for AndroidX's OnBackPressedDispatcher: Back goes to the newest enabled callback, else
 * the activity finishes as usual.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class BackDispatcher {
    private final Activity activity;
    private final List<BackPressCallback> callbacks = new ArrayList<>();

    public BackDispatcher(Activity activity) {
        this.activity = activity;
    }

    public void addCallback(BackPressCallback callback, Activity owner) {
        callbacks.add(callback);
    }

    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).enabled) {
                callbacks.get(i).handleOnBackPressed();
                return;
            }
        }
        activity.finish();
    }
}
