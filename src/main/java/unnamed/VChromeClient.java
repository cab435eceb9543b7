/*
 * Forwards each console message from the page to the Android log with its source and line
 * appended, mapping ERROR, WARNING and DEBUG to their log levels and anything else, such as LOG or
 * TIP, to info.
 */
package unnamed;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/** Writes the page's console messages to the Android log at a matching level. */
public final class VChromeClient extends WebChromeClient {
    private static final String TAG = "VxConsole";

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        String text = message.message() + " (" + message.sourceId() + ":" + message.lineNumber() + ")";
        switch (message.messageLevel()) {
            case ERROR:
                Log.e(TAG, text);
                break;
            case WARNING:
                Log.w(TAG, text);
                break;
            case DEBUG:
                Log.d(TAG, text);
                break;
            default:
                Log.i(TAG, text);
                break;
        }
        // Returning true marks the message as handled by the app.
        return true;
    }
}
