package unnamed;

/** PlatformBridge's companion object; it holds nothing. */
public final class PlatformBridgeCompanion {
}
