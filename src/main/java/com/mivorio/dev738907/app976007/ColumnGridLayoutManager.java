/*
 * A grid layout manager that raises its span count to suit the RecyclerView's measured width. When
 * it is attached to a window, it keeps a weak reference to the view and recomputes the span count.
 * If the view has no width yet, a one-shot layout listener repeats the computation after layout.
 * The search picks the column count whose column width is closest to the reference width divided
 * by the count given to the constructor.
 */
package com.mivorio.dev738907.app976007;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the value last passed to setSpanCount.
     */
    protected int spanCount;
    protected final int defaultSpanCount;
    /**
     * Weak, so the manager does not keep a detached view alive; it is cleared on detach, which
     * makes computeSpanCount fall back to the default.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (null == recyclerView) {
            return defaultSpanCount;
        }

        // Width is zero before the first layout, so the default is used for now and the listener
        // recomputes once the width is known.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.shouldAdaptColumns(context)) {
            int screenWidth = recyclerView.getWidth();
            int targetColumnWidth = ScreenUtils.getReferenceWidth(context) / defaultSpanCount;

            // Tries counts from the default up to the default plus 8 and stops once the difference
            // starts to grow. Example: a default of 2 and a reference width of 720 give a target
            // of 360; at width 1080, 2 columns give 540 (diff 180), 3 give 360 (diff 0), and 4
            // give 270 (diff 90, larger than 0), so 3 is returned.
            int bestSpanCount = defaultSpanCount;
            int bestSpanCountLowDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                int testSpanCount = defaultSpanCount + i;
                int testColumnWidth = screenWidth / testSpanCount;

                int columnWidthDiff = Math.abs(testColumnWidth - targetColumnWidth);
                if (columnWidthDiff < bestSpanCountLowDiff) {
                    bestSpanCount = testSpanCount;
                    bestSpanCountLowDiff = columnWidthDiff;
                } else if (columnWidthDiff > previousDiff) {
                    return bestSpanCount;
                }

                previousDiff = columnWidthDiff;
            }
            return bestSpanCount;
        } else {
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The count given at construction is passed as the default, so each recompute gives the
        // same result for the same width.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; releases before Jelly Bean
            // offer only removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The recompute reads the manager's current weak reference, so after a detach it sets
            // the default count.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
