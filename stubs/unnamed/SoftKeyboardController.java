/* Stand-in for AndroidX's SoftwareKeyboardControllerCompat: shows and hides the IME for a view. */
package unnamed;

import android.view.View;

public final class SoftKeyboardController extends KeyboardController {
    public final SoftKeyboardImpl impl;

    public SoftKeyboardController(View view) {
        this.impl = new SoftKeyboardImpl(view);
    }
}
