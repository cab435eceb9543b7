/*
 * Subclass of InsetsControllerBase whose appearance step casts the inherited controller field to
 * the platform WindowInsetsController and hands it to WindowInsetsHelper.apply.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

public final class InsetsControllerApi30 extends InsetsControllerBase {

    public InsetsControllerApi30(Window window, KeyboardController keyboardController, byte b) {
        super(window, keyboardController, b);
    }

    @Override
    public final void applyAppearance() {
        WindowInsetsController windowInsetsController = (WindowInsetsController) controller;
        WindowInsetsHelper.apply(windowInsetsController);
    }

}
