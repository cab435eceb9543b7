/* Stand-in for the AndroidX owner whose listeners SwitchConsumer notifies. */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ManagerOwner {
    /** The owner's listeners; snapshotListeners() copies them, so a listener may change the list. */
    public static final class Listeners {
        public final List<Object> items = new ArrayList<>();

        public Iterable snapshotListeners() {
            return new ArrayList<>(items);
        }
    }

    public final Listeners listeners = new Listeners();
}
