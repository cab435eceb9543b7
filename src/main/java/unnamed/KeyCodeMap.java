package unnamed;

import java.util.LinkedHashMap;

/**
 * Android key codes of the remote and their codes on the page, as TV web platforms number them.
 * Back (4) is not here: it goes through BackPressCallback.
 */
public final class KeyCodeMap {
    public static final LinkedHashMap<Integer, Integer> codes = new LinkedHashMap<>();

    static {
        codes.put(19, 38); // DPAD_UP
        codes.put(20, 40); // DPAD_DOWN
        codes.put(21, 37); // DPAD_LEFT
        codes.put(22, 39); // DPAD_RIGHT
        codes.put(23, 13); // DPAD_CENTER
        codes.put(66, 13); // ENTER
        codes.put(160, 13); // NUMPAD_ENTER
        codes.put(85, 10252); // MEDIA_PLAY_PAUSE
        codes.put(126, 415); // MEDIA_PLAY
        codes.put(127, 19); // MEDIA_PAUSE
        codes.put(86, 413); // MEDIA_STOP
        codes.put(89, 412); // MEDIA_REWIND
        codes.put(90, 417); // MEDIA_FAST_FORWARD
        for (int i = 0; i < 4; i++) {
            codes.put(183 + i, 403 + i); // PROG_RED, GREEN, YELLOW, BLUE
        }
        codes.put(166, 427); // CHANNEL_UP
        codes.put(167, 428); // CHANNEL_DOWN
        for (int i = 0; i < 10; i++) {
            codes.put(7 + i, 48 + i); // digits 0-9
        }
    }
}
