/* Stand-in for AppCompat's DropDownListView, only as far as MenuListView needs it. */
package unnamed;

import android.content.Context;
import android.widget.ListView;

public class PopupListView extends ListView {
    public final boolean hoverEnabled;

    public PopupListView(Context context, boolean hoverEnabled) {
        super(context);
        this.hoverEnabled = hoverEnabled;
    }
}
