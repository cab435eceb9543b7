/* Stand-in for AndroidX's Consumer, as SwitchConsumer implements it. */
package unnamed;

public interface ValueConsumer {
    void accept(Object value);
}
