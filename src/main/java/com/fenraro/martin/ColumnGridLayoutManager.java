package com.fenraro.martin;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that simply sets the span count based on the width of
 * the RecyclerView so that column width is close to the device's column width
 * target. If the RecyclerView's width is not yet calculated the given provided column count is used.
 *
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /** Weak reference to RecyclerView to ensure no memory leak. */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /** Set column count. */
    protected int columnCount;

    /**
     * Creates a column grid layout with the given context and span count.
     */
    public ColumnGridLayoutManager(final Context context, final int columnCount) {
        super(context, columnCount);
    }

    /**
     * Calculates the span count based on the current view width with a goal of making the columns as
     * close to column width target as possible.
     */
    protected final int computeSpanCount(final int columnCount) {

        // Grab the recyclerView, if we don't have one, we can't do anything.
        final RecyclerView recyclerView = recyclerViewRef.get();
        // Without an attached view there is no width, so the requested count is kept.
        if (recyclerView == null) return columnCount;

        // If the recycler has no width, we can't do anything and need to wait until it's laid out.
        if (recyclerView.getWidth() == 0) {
            // A width of 0 means no layout yet. The listener recomputes once layout finishes and
            // then removes itself.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return columnCount;
        }

        // Calculate the column counts based on the view width.
        final Context context = recyclerView.getContext();
        // Only large screens adapt. Other screens keep the given count.
        if (ScreenUtils.isLargeScreen(context)) {

            // Get current view width (can be in landscape & portrait)
            final int viewWidth = recyclerView.getWidth();

            // Get the preferred target width.
            final int targetWidth = ScreenUtils.getReferenceWidth(context) / columnCount;

            // Add 0..8 columns to the current count and calculate the difference to this
            // target width. Return the column count that results in the smallest difference.
            int smallestCountDiff = Integer.MAX_VALUE;
            int bestColumnCount = columnCount;
            // Tries columnCount through columnCount + 8. For a 1600 px view and a 400 px target: 3
            // columns give a diff of 133, 4 give 0, and 5 give 80. The loop stops at 5 and returns
            // 4.
            for (int i = 0; i < 9; i++) {
                final int candidateColumnCount = columnCount + i;
                // Column width only shrinks as the count grows, so once the diff rises past the
                // best so far it cannot fall again.
                int matchCountWidth = viewWidth / candidateColumnCount;
                int newCountDiff = Math.abs(matchCountWidth - targetWidth);
                if (newCountDiff < smallestCountDiff) {bestColumnCount = candidateColumnCount; smallestCountDiff = newCountDiff;}
                else if (newCountDiff > smallestCountDiff) break;
            }
            return bestColumnCount;}

        // Otherwise keep the given column count.
        return columnCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        // Must be set before computeSpanCount, which reads it.
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so a later recomputation does not use a detached view.
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * The only writer of columnCount, which keeps it equal to the count given by the constructor or
     * a caller. Adapted counts are applied past it, so each recomputation starts from that count.
     */
    @Override public void setSpanCount(int spanCount) {super.setSpanCount(spanCount); columnCount = spanCount;}

    /**
     * Layout listener that recalculates the span count once layout is complete
     * and dimens are available.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public ColumnLayoutListener(final RecyclerView recyclerView) {this.recyclerView = recyclerView;}

        @SuppressWarnings("deprecation") // The deprecated method will be used on older Android platforms.
        @Override public final void onGlobalLayout() {
            // Remove the listener.
            // removeOnGlobalLayoutListener exists only from API 16, so older platforms use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // Calculate span count based on this recycler view.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
