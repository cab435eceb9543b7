package unnamed;

/** A player command, run on the main thread with the PlayerHolder. */
public interface PlayerAction {
    Object run(Object holder);
}
