package unnamed;

import com.solmeren.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The activity's callbacks, by id: 0 connectivity changed (the argument is the new value), 1 page
 * finished loading, 2 WebView renderer gone.
 */
public final class MainCallback implements Function1<Object, Unit> {
    public final MainActivity activity;
    public final byte id;

    public MainCallback(MainActivity activity, byte id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public Unit invoke(Object value) {
        switch (id) {
            case 0:
                tellOnline((Boolean) value);
                break;
            case 1:
                // A page loaded while offline learns it here.
                tellOnline(activity.connectivity.online);
                break;
            default:
                activity.recreate();
                break;
        }
        return Unit.INSTANCE;
    }

    private void tellOnline(boolean online) {
        activity.getWebView().evaluateJavascript("window.__vx&&__vx.online(" + online + ")", null);
    }
}
