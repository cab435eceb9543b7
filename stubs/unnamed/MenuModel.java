/* Stand-in for AppCompat's menu model (MenuBuilder), only as far as MenuListView needs it. */
package unnamed;

public interface MenuModel {
    void close(boolean allMenusAreClosing);
}
