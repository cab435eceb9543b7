/* Stand-in for AndroidX's WindowCompat.setDecorFitsSystemWindows: content draws edge to edge. */
package unnamed;

import android.view.Window;

public final class DecorLayout {
    private DecorLayout() {
    }

    public static void applyApi30(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void applyApi35(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
