package unnamed;

import androidx.media3.common.PlaybackException;

import java.io.IOException;
import java.net.SocketTimeoutException;

/** Pixel rounding, and the page's error code for a player error that the code table leaves open. */
public final class DpConverter {
    private DpConverter() {
    }

    public static int roundToInt(float value) {
        return Math.round(value);
    }

    public static String describe(PlaybackException error) {
        String code = "PLAYER_ERROR_GENERIC";
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof SocketTimeoutException) {
                return "PLAYER_ERROR_CONNECTION_TIMEOUT";
            }
            if (cause instanceof IOException) {
                code = "PLAYER_ERROR_CONNECTION_FAILED";
            }
        }
        return code;
    }
}
