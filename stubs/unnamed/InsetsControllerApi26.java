/* Stand-in for AndroidX's WindowInsetsControllerCompat implementation for API 26 and up. */
package unnamed;

import android.view.Window;

public final class InsetsControllerApi26 extends InsetsControllerBase {
    public InsetsControllerApi26(Window window, KeyboardController keyboardController, byte mode) {
        super(window, keyboardController, mode);
    }
}
