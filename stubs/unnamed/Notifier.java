/* Stand-in for the notification that SwitchConsumer dispatches; nothing listens in this app. */
package unnamed;

public final class Notifier {
    private Notifier() {
    }

    public static void dispatch() {
    }
}
