package unnamed;

/** PlayerBridge's companion object; it holds nothing. */
public final class PlayerBridgeCompanion {
}
