/* Stand-in for AndroidX's system-bar appearance helper; the app sets no bar appearance. */
package unnamed;

import android.view.WindowInsetsController;

public final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    public static void apply(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, 0);
    }
}
