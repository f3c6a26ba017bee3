package com.elratec.dangdutorgenmp3offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that assigns a suitable span count based on the width of the
 * RecyclerView and of the device's screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Current span count.
     */
    protected int spanCount;

    /**
     * A weak reference, so the layout manager does not keep a detached RecyclerView alive. It
     * holds null while detached.
     */
    protected WeakReference<RecyclerView> recyclerRef;

    /**
     * A {@link GridLayoutManager} that assigns a suitable span count based on the width of the
     * RecyclerView and of the device's screen.
     *
     * @param context   of the caller.
     * @param spanCount initial number of spans.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Computes the number of spans whose column width comes closest to the desired column width.
     * If the RecyclerView has not been laid out yet, a listener recomputes it after layout.
     *
     * @param desiredSpanCount span count to start from.
     * @return the computed span count, or desiredSpanCount if it cannot be computed.
     */
    protected final int computeSpanCount(final int desiredSpanCount) {
        // recyclerView is not set while detached from the window.
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return desiredSpanCount;
        }
        // Width is 0 before the first layout, so the count is recomputed after layout and the
        // desired count is used meanwhile.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountListener(recyclerView));
        } else {
            int newSpanCount = desiredSpanCount;
            final Context context = recyclerView.getContext();
            // On screens that are not large, the desired count is kept unchanged.
            if (DisplayUtils.isLargeScreen(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                // desiredSpanCount must be positive, or this divides by zero. Example: screen 1200
                // and desired 3 give 400. A 1600-wide view tries 3 (533, diff 133), then 4 (400,
                // diff 0), then 5 (320, diff 80, larger), stops, and returns 4.
                int desiredColWidth = DisplayUtils.getScreenWidth(context)
                        / desiredSpanCount;
                int bestDifference = Integer.MAX_VALUE;
                int previousDifference = Integer.MAX_VALUE;
                // Tries at most 9 counts. Column width only shrinks as the count grows, so the
                // loop stops once the difference starts rising.
                for (int spanCount = desiredSpanCount; spanCount < (desiredSpanCount + 9); ++spanCount) {
                    int colWidth = recyclerViewWidth / spanCount;
                    int difference = Math.abs(colWidth - desiredColWidth);
                    if (difference < bestDifference) {
                        bestDifference = difference;
                        newSpanCount = spanCount;
                    } else if (difference > previousDifference) {
                        break;
                    }
                    previousDifference = difference;
                }
            }
            return newSpanCount;
        }
        return desiredSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        // Starts from the last applied count, not the constructor's original one.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the field in step with the superclass, because recomputation reads it.
        this.spanCount = spanCount;
    }

    /**
     * Listener for observing when the RecyclerView has been laid out, and then computing the
     * appropriate (and perhaps new) span count for its width.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * The {@link android.support.v7.widget.RecyclerView} whose layout is awaited.
         */
        private RecyclerView recyclerView;

        /**
         * A listener that detaches itself when the global layout is ready and then updates the
         * span count of the recycler view's layout manager.
         *
         * @param recyclerView whose layout is awaited.
         */
        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes the listener from observing the view tree, and sets the recomputed span count.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once even though setSpanCount
            // triggers another layout. The cast below assumes the view still uses a
            // GridLayoutManager.
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }

}
