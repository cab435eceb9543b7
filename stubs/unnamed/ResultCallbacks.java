/* Stand-in for the callbacks type ConfigHolder holds; nothing in the app sets it. */
package unnamed;

public interface ResultCallbacks {
}
