/* Stand-in for AndroidX's multi-window mode change event. */
package unnamed;

public final class BoolEvent {
    public final boolean value;

    public BoolEvent(boolean value) {
        this.value = value;
    }
}
