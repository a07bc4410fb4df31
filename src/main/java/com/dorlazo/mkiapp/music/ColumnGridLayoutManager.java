/*
 * A GridLayoutManager that sets its span count when it is attached to a RecyclerView. In landscape
 * it tries counts from the given column count upward and keeps the one whose cell width comes
 * closest to the screen width divided by that count; otherwise it keeps the given count. If the
 * view has no width yet, a one-time global layout listener repeats the calculation after layout.
 */
package com.dorlazo.mkiapp.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Weak so that this manager does not keep a detached view alive; it is cleared in
	 * onDetachedFromWindow, and computeSpanCount then falls back to the given count.
	 */
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
	protected int spanCount;
	/** The count given to the constructor; every recompute starts from it. */
	protected final int columns;

	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
		this.columns = columns;
	}

	/**
	 * computes the best spanCount for a GridLayoutManager
	 * taking into account screen size and orientation
	 *
	 * @return the computed span count
	 */
	protected final int computeSpanCount(int columns) {
		final RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView == null) {
			return columns;
		}

		// A width of 0 means the view has not been laid out yet, so the given count is used for
		// now and the listener sets the real one after layout.
		if (recyclerView.getWidth() == 0) {
			ViewTreeObserver.OnGlobalLayoutListener updater = new SpanCountUpdater(recyclerView);
			ViewTreeObserver vto = recyclerView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(updater);
			return columns;
		}

		Context context = recyclerView.getContext();
		if (DisplayUtils.isLandscape(context)) {
			int recyclerViewWidth = recyclerView.getWidth();
			int targetWidth = DisplayUtils.getScreenWidth(context) / columns;
			int bestSpanCount = columns;
			int diff = Integer.MAX_VALUE;
			int lastDiff = Integer.MAX_VALUE;
			// Tries at most nine counts, from columns to columns + 8, and stops early once the
			// difference starts to grow; for example, with columns 2, screen width 1200 (target
			// 600) and view width 1800, span 2 gives 900 (diff 300), span 3 gives 600 (diff 0),
			// span 4 gives 450 (diff 150 > 0), so 3 is returned.
			for (int i = 0; i < 9; i++) {
				int spanCount = columns + i;
				int tmp = Math.abs((recyclerViewWidth / spanCount) - targetWidth);
				if (tmp < diff) {
					bestSpanCount = spanCount;
					diff = tmp;
				} else if (tmp > lastDiff) {
					return bestSpanCount;
				}
				lastDiff = tmp;
			}
			return bestSpanCount;
		} else {
			return columns;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerView = new WeakReference<RecyclerView>(view);
		// Recomputes from the given column count, not from a span that was already widened.
		setSpanCount(computeSpanCount(columns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerView = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Kept so subclasses can read the span in use; the given column count stays in columns.
		this.spanCount = spanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			RecyclerView recyclerView = this.recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Removed first so the listener runs once; before Jelly Bean only the deprecated
				// method name exists.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
			layoutManager.setSpanCount(computeSpanCount(columns));
		}
	}

}
