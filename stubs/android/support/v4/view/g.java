// Stand-in for the support library's MenuItemCompat under its shrunk name (not served here):
// b(item) expands the item's action view, a(item) collapses it.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
