/* Stand-in for the implementation behind AndroidX's SoftwareKeyboardControllerCompat. */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Unlike AndroidX, show always requests focus and calls showSoftInput immediately, on every API
 * level.
 */
public final class SoftKeyboardImpl {
    private final View view;

    public SoftKeyboardImpl(View view) {
        this.view = view;
    }

    private InputMethodManager imm() {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void show() {
        view.requestFocus();
        imm().showSoftInput(view, 0);
    }

    public void hide() {
        imm().hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
