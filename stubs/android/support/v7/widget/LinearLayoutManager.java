// Stand-in for the support library's LinearLayoutManager (not served here): one column, with the first
// fully shown row and scrolling handed on to the GridView underneath.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    @Override
    int getSpanCount() {
        return 1;
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight()) {
                    return recyclerView.getFirstVisiblePosition() + i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }
}
