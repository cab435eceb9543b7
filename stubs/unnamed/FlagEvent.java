/* Stand-in for AndroidX's picture-in-picture mode change event. */
package unnamed;

public final class FlagEvent {
    public final boolean value;

    public FlagEvent(boolean value) {
        this.value = value;
    }
}
