/* Stand-in for the worker that ConfigHolder builds from its context. */
package unnamed;

import android.content.Context;

public final class ContextHelper {
    public final Context context;
    public final byte kind;

    public ContextHelper(Context context, byte kind) {
        this.context = context;
        this.kind = kind;
    }
}
