/*
 * Grid layout manager that, when ScreenUtils says columns should adapt, raises the span count so
 * each column stays close to the width one column would have if the whole screen were split into
 * the requested count. The RecyclerView is held only weakly between attach and detach. Attaching
 * recomputes the count from the stored one. If the view has no width yet, a one-shot global layout
 * listener repeats the computation after layout, and setSpanCount keeps the stored count in step
 * with the applied one.
 */
package com.daldavan.lagugalaubaper.popindonesia2000an;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Empty until onAttachedToWindow and cleared on detach; a weak reference lets the view be
     * collected even while this manager is still referenced.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Last count passed to setSpanCount and the starting point of the next computation, so after
     * an adaption it holds the adapted value.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the suggestion unchanged when no view is attached or columns should not adapt;
     * otherwise tries at most nine counts, from the suggestion upward.
     */
    protected final int computeSpanCount(int suggestedSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) {
            return suggestedSpanCount;
        }

        // Width is 0 before the first layout, so the choice is left to the listener and the
        // suggestion is used meanwhile.
        if(recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return suggestedSpanCount;
        }

        Context context = recyclerView.getContext();
        if(ScreenUtils.shouldAdaptColumns(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // Target width of one column: the full screen width split into the suggested number of
            // columns.
            int childWidth = ScreenUtils.getScreenWidth(context) / suggestedSpanCount;
            // Example: a 1080 wide screen with suggestion 2 gives a 540 target. In a 1600 wide
            // view, 2 spans are 800 (off 260), 3 are 533 (off 7) and 4 are 400 (off 140), so the
            // loop stops and returns 3.
            int minDiff = Integer.MAX_VALUE;
            int bestSpanCount = suggestedSpanCount;
            int prevDiff = Integer.MAX_VALUE;
            // pick the span count whose column width is closest to the target width
            for(int i=0;i<9;i++) {
                int spanCount = suggestedSpanCount+i;
                int spanWidth = recyclerViewWidth / spanCount;
                int diff = Math.abs(spanWidth - childWidth);
                if(diff < minDiff) {
                    minDiff = diff;
                    bestSpanCount = spanCount;
                } else if(diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }
            return bestSpanCount;
        } else {
            return suggestedSpanCount;
        }
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so the recomputation runs only once per
            // registration.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            // Starts from the outer stored count, the one applied at attach time.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        private RecyclerView recyclerView;
    }


    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
