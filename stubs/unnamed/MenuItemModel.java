/* Stand-in for AppCompat's menu item (MenuItemImpl), only as far as MenuListView needs it. */
package unnamed;

public interface MenuItemModel {
    boolean hasSubMenu();
}
