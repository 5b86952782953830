/*
 * Chooses a grid span count at runtime. On attach, the manager keeps a weak reference to the
 * RecyclerView and sets a span count from calculateSpanCount. If the view has no width yet, a
 * one-shot layout listener repeats the calculation after layout. When ScreenUtils enables adaptive
 * columns, the count can grow beyond the constructor's value; otherwise that value is used.
 * Detaching clears the reference, so later calculations fall back to the default.
 */
package com.talrero.btsofflinemusic2020;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// Grid whose column count adapts to the width of the RecyclerView.
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep a detached view alive; it is set in onAttachedToWindow
     * and cleared in onDetachedFromWindow.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirror of the superclass span count, kept in step by the setSpanCount override.
     */
    protected int spanCount;
    /** The span count given to the constructor, the starting point for every recalculation. */
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;

        // Starts empty, so any calculation before attachment returns the default count.
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recalculate once the layout is done.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return defaultSpanCount;
        } else if (ScreenUtils.useAdaptiveColumns(recyclerView.getContext())) {
            int recyclerViewWidth = recyclerView.getWidth();
            // The reference width is the screen width split into the default number of columns,
            // e.g. 1080 / 2 = 540.
            int columnWidth = ScreenUtils.getScreenWidth(recyclerView.getContext()) / defaultSpanCount;
            int bestSpanCount = defaultSpanCount;
            int spanCount = defaultSpanCount;

            int minOffset = Integer.MAX_VALUE;
            // Starting at MAX_VALUE means the first pass can never take the early return.
            int lastOffset = minOffset;

            // Pick the span count whose column width is closest to the
            // reference column width, stopping once it gets worse.
            for (int i = 0; i < 9; i++) {
                spanCount = defaultSpanCount + i;
                int offset = recyclerViewWidth / spanCount - columnWidth;
                offset = Math.abs(offset);

                if (offset < minOffset) {
                    minOffset = offset;
                    bestSpanCount = spanCount;

                } else {
                    if (offset > lastOffset) {
                        return bestSpanCount;
                    }
                }

                lastOffset = offset;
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

        int spanCount = calculateSpanCount(defaultSpanCount);
        setSpanCount(spanCount);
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
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs once; if the width is still 0,
                // calculateSpanCount registers a fresh one.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            int spanCount = calculateSpanCount(defaultSpanCount);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spanCount);
        }
    }
}
