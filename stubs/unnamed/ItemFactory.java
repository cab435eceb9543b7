/* Stand-in for a Kotlin function that makes a sequence's next item. */
package unnamed;

public interface ItemFactory {
    Object create();
}
