package com.draberen.Pecellele;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

//=====================================================================================================
// ColumnGridLayoutManager - A GridLayoutManager that adjusts the number of columns to ensure
//                           a approximately fixed page width.
//=====================================================================================================
//
public class ColumnGridLayoutManager extends GridLayoutManager {
    //
    //=====================================================================================================
    // fields
    //
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * The last value passed to setSpanCount, the requested count. It is the starting point
     * whenever the span count is recomputed.
     */
    protected int lastSpanCount;


    //=====================================================================================================
    // inner / nested classes
    //
    /**
     * We listen to the view for global layout, then we know we can get the width and calculate
     * sizes.
     **/
    protected final class GlobalLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        //
        /// Fields
        ///******
        ///
        private RecyclerView recyclerView;


        /// Constructors
        ///************
        ///
        public GlobalLayoutListener(final RecyclerView recyclerView) {
            super();

            this.recyclerView = recyclerView;
        }


        /// Methods
        ///*******
        ///
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final RecyclerView recyclerView = this.recyclerView;

            // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean). Older releases
            // need the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so each registration recomputes the span
                // count only once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Computed counts bypass the override, so lastSpanCount keeps the requested count.
            ColumnGridLayoutManager.super.setSpanCount(
                    ColumnGridLayoutManager.this.computeSpanCount(
                            ColumnGridLayoutManager.this.lastSpanCount
                    )
            );
        }
    }


    //=====================================================================================================
    // Methods
    //

    /**
     * Computes the span count based on the container width
     */
    protected final int computeSpanCount(final int startingSpanCount) {

        final RecyclerView recyclerView = recyclerViewRef.get();
        // After detach the reference is cleared, and the current count is kept.
        if (recyclerView == null) {
            return startingSpanCount;
        }

        // Width is 0 before the first layout pass. The computation is deferred to a one-shot
        // listener that runs it again once the view has a width.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutListener(recyclerView)
            );

            return startingSpanCount;
        }

        final Context context = recyclerView.getContext();
        if (DisplayUtils.useFixedPageWidth(context)) {
            final int totalSpace = recyclerView.getWidth();

            // startingSpanCount must be positive, or this division fails.
            final int targetColWidth = DisplayUtils.getPageWidth(context) / startingSpanCount;

            int differenceAbsValue = Integer.MAX_VALUE;
            int lastDiffAbsValue = differenceAbsValue;

            int finalSpanCount = startingSpanCount;

            // try up to 9 span counts, stopping once the column width moves away from the target
            for (int i = 0; i < 9; i++) {
                int currentSpanCount = startingSpanCount + i;
                int folderColWidth = totalSpace / currentSpanCount;

                lastDiffAbsValue = differenceAbsValue;
                differenceAbsValue = Math.abs(folderColWidth - targetColWidth);
                if (differenceAbsValue < lastDiffAbsValue) {
                    finalSpanCount = currentSpanCount;
                } else if (differenceAbsValue > lastDiffAbsValue) {
                    break;
                }
            }

            return finalSpanCount;
        } else {
            return startingSpanCount;
        }
    }


    /// Constructors
    ///************
    ///
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }


    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // Held weakly so the layout manager does not keep a detached RecyclerView alive.
        recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(lastSpanCount));
    }


    @Override
    public void onDetachedFromWindow(
            final RecyclerView recyclerView,
            final RecyclerView.Recycler recycler
    ) {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }


    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);

        // Recorded on every call. computeSpanCount results go to super.setSpanCount, so each
        // recomputation starts from the requested count, not the last computed one.
        lastSpanCount = spanCount;
    }
    //=====================================================================================================
}
