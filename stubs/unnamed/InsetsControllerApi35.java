/* Stand-in for AndroidX's WindowInsetsControllerCompat implementation for API 35 and up. */
package unnamed;

import android.view.Window;

public final class InsetsControllerApi35 extends InsetsControllerBase {
    public InsetsControllerApi35(Window window, KeyboardController keyboardController, byte mode) {
        super(window, keyboardController, mode);
    }
}
