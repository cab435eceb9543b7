/*
 * Stand-in for AndroidX's WindowInsetsControllerCompat implementations. Mode 0 (before API 30):
 * system-UI flags on the decor view, with the keyboard controller as controller. Mode 1: the
 * window's own WindowInsetsController.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public class InsetsControllerBase {
    public final Window window;
    public final byte mode;
    public final Object controller;

    public InsetsControllerBase(Window window, KeyboardController keyboardController, byte mode) {
        this.window = window;
        this.mode = mode;
        this.controller = mode == 0 ? keyboardController : window.getInsetsController();
    }

    /** Bars shown by a swipe hide again by themselves. */
    public void applyBarsBehavior() {
        if (mode == 0) {
            // IMMERSIVE off, IMMERSIVE_STICKY on
            clearUiFlag(View.SYSTEM_UI_FLAG_IMMERSIVE);
            setUiFlag(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            ((WindowInsetsController) controller).setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    public void applyAppearance() {
    }

    public void setUiFlag(int flag) {
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | flag);
    }

    public void clearUiFlag(int flag) {
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~flag);
    }
}
