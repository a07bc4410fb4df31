package com.dorlazo.mkiapp.music;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing of the given dp between a grid's cells: half on each side of every cell.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
	private final int half;

	public SpacingItemDecoration(Context context, float spacingDp) {
		half = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(half, half, half, half);
	}
}
