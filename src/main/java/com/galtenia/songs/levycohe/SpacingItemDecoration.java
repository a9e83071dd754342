package com.galtenia.songs.levycohe;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the given space, in dp, between the cells of a grid: half of it on each side of every cell.
 */
final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
	private final int halfSpacing;

	SpacingItemDecoration(Context context, float spacingDp) {
		// E.g. 8 dp at density 2 is 16 px, 8 px per side; the grid's outer edges also get 8 px.
		halfSpacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
		outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
	}
}
