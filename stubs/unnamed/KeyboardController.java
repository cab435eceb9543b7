/* Stand-in for AndroidX's soft-keyboard controller type (the insets controller's IME part). */
package unnamed;

public abstract class KeyboardController {
}
