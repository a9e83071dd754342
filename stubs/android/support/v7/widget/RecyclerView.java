// Stand-in for the support library's RecyclerView (not served here): a GridView whose column count comes
// from its layout manager, whose adapter creates and binds view holders, and whose item decorations pad
// each item view.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends GridView {
    public static final int NO_POSITION = -1;

    private final List<ItemDecoration> decorations = new ArrayList<>();

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Items here never change the view's own size, so there is nothing to do. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
        setNumColumns(layoutManager.getSpanCount());
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
    }

    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    public abstract static class Adapter extends BaseAdapter {
        public abstract int getItemCount();

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = convertView != null ? (ViewHolder) convertView.getTag() : null;
            if (holder == null) {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holder.itemView.setTag(holder);
            }
            holder.position = position;
            onBindViewHolder(holder, position);
            if (parent instanceof RecyclerView && !((RecyclerView) parent).decorations.isEmpty()) {
                Rect offsets = new Rect();
                for (ItemDecoration decoration : ((RecyclerView) parent).decorations) {
                    decoration.getItemOffsets(offsets, holder.itemView, (RecyclerView) parent);
                }
                // In this stub the offsets become the item view's padding, replacing any padding
                // it had. Every decoration also writes into one shared Rect, so a later decoration
                // overwrites an earlier one rather than adding to it. The support library clears
                // the Rect for each decoration, sums the results and applies them outside the
                // view.
                holder.itemView.setPadding(offsets.left, offsets.top, offsets.right, offsets.bottom);
            }
            return holder.itemView;
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        abstract int getSpanCount();
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
        }
    }
}
