/*
 * Stand-in for AppCompat's saved-state provider ("androidx:appcompat"). This app has no AppCompat
 * delegate state, so it saves an empty Bundle.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public final class AppCompatStateProvider {
    public final Activity activity;

    public AppCompatStateProvider(Activity activity) {
        this.activity = activity;
    }

    public Bundle saveState() {
        return new Bundle();
    }
}
