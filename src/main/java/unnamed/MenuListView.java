/*
 * Adds hover tracking and D-pad submenu keys to a popup menu list. onHoverEvent maps the pointer
 * to an adapter item, skipping any header rows, and tells the hover listener when the hovered item
 * changes, sending exit for the old item before enter for the new. onKeyDown opens the selected
 * row's submenu or closes the whole menu, and treats every row view as a ListMenuItemView.
 */
package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.view.menu.ListMenuItemView;

public final class MenuListView extends PopupListView {
    public final byte openSubMenuKey;
    public final byte closeSubMenuKey;
    public HoverListener hoverListener;
    public MenuItemModel hoveredItem;

    public MenuListView(Context context, boolean hoverEnabled) {
        super(context, hoverEnabled);
        // In a right-to-left layout D-pad left opens a submenu and right closes it. Otherwise the
        // two keys swap.
        if (View.LAYOUT_DIRECTION_RTL == context.getResources().getConfiguration().getLayoutDirection()) {
            this.openSubMenuKey = KeyEvent.KEYCODE_DPAD_LEFT;
            this.closeSubMenuKey = KeyEvent.KEYCODE_DPAD_RIGHT;
        } else {
            this.openSubMenuKey = KeyEvent.KEYCODE_DPAD_RIGHT;
            this.closeSubMenuKey = KeyEvent.KEYCODE_DPAD_LEFT;
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        int position;
        MenuItemModel menuItem;
        if (this.hoverListener != null) {
            ListAdapter adapter = getAdapter();
            int headerOffset;
            MenuListAdapter menuAdapter;
            if (adapter instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) adapter;
                headerOffset = headerAdapter.getHeadersCount();
                menuAdapter = (MenuListAdapter) headerAdapter.getWrappedAdapter();
            } else {
                headerOffset = 0;
                menuAdapter = (MenuListAdapter) adapter;
            }
            // Action 10 is ACTION_HOVER_EXIT, which clears the hovered item. Header rows are
            // subtracted so the position indexes the wrapped adapter. For example, with 2 headers,
            // list row 3 becomes item 1, and a pointer on a header gives a negative position and
            // no item.
            if (event.getAction() != 10
                    && (position = pointToPosition((int) event.getX(), (int) event.getY())) != -1
                    && (position -= headerOffset) >= 0
                    && position < menuAdapter.getCount()) {
                menuItem = menuAdapter.getItem(position);
            } else {
                menuItem = null;
            }
            MenuItemModel previousItem = this.hoveredItem;
            // Nothing is sent while the pointer stays on the same item. hoveredItem is updated
            // between the exit and enter calls, so it already holds the new item when enter runs.
            if (previousItem != menuItem) {
                MenuModel menu = menuAdapter.menu;
                if (previousItem != null) {
                    this.hoverListener.onItemHoverExit(menu, previousItem);
                }
                this.hoveredItem = menuItem;
                if (menuItem != null) {
                    this.hoverListener.onItemHoverEnter(menu, menuItem);
                }
            }
        }
        return super.onHoverEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ListMenuItemView selectedView = (ListMenuItemView) getSelectedView();
        // The open key is consumed even when the row is disabled or has no submenu, so it never
        // reaches the default list navigation.
        if (selectedView != null && keyCode == this.openSubMenuKey) {
            if (selectedView.isEnabled() && selectedView.getItemData().hasSubMenu()) {
                performItemClick(selectedView, getSelectedItemPosition(), getSelectedItemId());
            }
            return true;
        }
        if (selectedView != null && keyCode == this.closeSubMenuKey) {
            // Clears the selection before closing the menu, and this key is consumed as well.
            setSelection(-1);
            ListAdapter adapter = getAdapter();
            MenuListAdapter menuAdapter = adapter instanceof HeaderViewListAdapter
                    ? (MenuListAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter()
                    : (MenuListAdapter) adapter;
            menuAdapter.menu.close(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setHoverListener(HoverListener listener) {
        this.hoverListener = listener;
    }
}
