/* Stand-in for AndroidX's API 28 window helper: content may use the display cutout's short edges. */
package unnamed;

import android.view.WindowManager;

public final class LayoutParamsApi28 {
    private LayoutParamsApi28() {
    }

    public static void apply(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
