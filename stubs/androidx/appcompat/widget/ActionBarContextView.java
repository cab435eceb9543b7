/* Stand-in for AppCompat's ActionBarContextView, only the members ContextActionModeCallback uses. */
package androidx.appcompat.widget;

public final class ActionBarContextView {
    public Object j;

    public static void a(ActionBarContextView view) {
    }

    public static void b(ActionBarContextView view, byte reason) {
    }
}
