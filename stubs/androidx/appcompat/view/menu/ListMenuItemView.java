/* Stand-in for AppCompat's ListMenuItemView, only the member MenuListView uses. */
package androidx.appcompat.view.menu;

import android.content.Context;
import android.widget.LinearLayout;

import unnamed.MenuItemModel;

public class ListMenuItemView extends LinearLayout {
    private MenuItemModel itemData;

    public ListMenuItemView(Context context) {
        super(context);
    }

    public MenuItemModel getItemData() {
        return itemData;
    }
}
