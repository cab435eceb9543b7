/* Stand-in for AppCompat's action mode finish callback. */
package unnamed;

public interface ActionModeCallback {
    void dispatchFinish();

    void markFinishing();

    void invalidateAndReset();
}
