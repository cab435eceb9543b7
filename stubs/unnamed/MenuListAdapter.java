/* Stand-in for AppCompat's MenuAdapter, only as far as MenuListView needs it. */
package unnamed;

import android.widget.BaseAdapter;

public abstract class MenuListAdapter extends BaseAdapter {
    public MenuModel menu;

    @Override
    public abstract MenuItemModel getItem(int position);
}
