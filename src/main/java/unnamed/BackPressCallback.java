package unnamed;

import com.solmeren.app.MainActivity;

/**
 * Hands Back to the page as key 10009 (keydown, then keyup); the page decides whether to leave.
 */
public final class BackPressCallback {
    public final MainActivity activity;
    public boolean enabled = true;

    public BackPressCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void handleOnBackPressed() {
        activity.getWebView().evaluateJavascript("window.__vx&&__vx.key(10009,'keydown')", null);
        activity.getWebView().evaluateJavascript("window.__vx&&__vx.key(10009,'keyup')", null);
    }
}
