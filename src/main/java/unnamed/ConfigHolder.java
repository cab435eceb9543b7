/*
 * Groups mutable state around one Context. Only context is final, and the constructor also creates
 * the worker helper from that same context.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

public final class ConfigHolder {
    public final Context context;
    public Handler handler;
    public byte state;
    public ResultCallbacks callbacks;
    public ContextHelper worker;
    public boolean active;
    public short retryDelay;
    public boolean connected;

    public ConfigHolder(Context context) {
        this.context = context;
        this.worker = new ContextHelper(context, (byte) 1);
    }
}
