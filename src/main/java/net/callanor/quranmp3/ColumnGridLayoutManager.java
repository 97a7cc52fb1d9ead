package net.callanor.quranmp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/* Class ColumnGridLayoutManager
 *
 * Generates a grid layout with a span count (number of columns) ideally sized to ideal column width
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the layout manager does not keep a detached RecyclerView alive; it is empty while
     * detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The constructor's span count, used as the starting column count whenever the count is
     * computed, so the same width always gives the same count. A computed count is not stored
     * here: starting from it would shrink the target column width and add columns each time.
     */
    protected int spanCount;

    /*
     * CONSTRUCTOR
     */
    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
        this.spanCount = columns;
    }

    /*
     * LISTENER
     */
    /* Class SpanUpdateListener
     *
     * Reads the number of columns ideally sized to the ideal column width when the screen size is
     * known and updates the GridLayout accordingly
     *
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    /*
     * METHODS
     */
    /* Method computeSpanCount()
     *
     * Synchronously calculates the number of columns based on the combination that produces the
     * number of columns of width closest to the ideal column width.
     *
     * If the layout width is still zero, a listener is registered to recompute the span count once
     * the layout is known and the start span is returned.
     *
     * RETURNS
     * - The optimum number of columns with the optimum column width.
     *
     */
    protected final int computeSpanCount(final int startspan) {
        int columns = 0;

        RecyclerView rv = recyclerViewRef.get();
        if(rv == null) {
            columns = startspan;
        } else {
            // Width is zero before the first layout, so the count is recomputed after layout and
            // the start span is used meanwhile.
            if(rv.getWidth() == 0) {
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(rv));
                columns = startspan;
            } else {
                Context context = rv.getContext();
                if (ThemeAttributes.hasIdealGridWidth(context)) {
                    int width = rv.getWidth();
                    // Ideal grid width is split across the start span to get the target width of
                    // one column.
                    int idealWidth = ThemeAttributes.getIdealGridWidth(context) / startspan;
                    int previous = Integer.MAX_VALUE;
                    int bestDifference = Integer.MAX_VALUE;
                    int bestColumns = startspan;
                    // Tries up to nine column counts from the start span upward and keeps the one
                    // whose column width is closest to the target, stopping early once the gap
                    // starts to grow. Example: width 1080, target 200, start 2 gives gaps 340,
                    // 160, 70, 16, 20, so 5 columns.
                    for (int i = 0; i < 9; i++) {
                        int numColumns = startspan + i;
                        int columnWidth = width / numColumns;
                        int difference = Math.abs(columnWidth - idealWidth);
                        if (difference < bestDifference) {
                            bestDifference = difference;
                            bestColumns = numColumns;
                        } else if (difference > previous) {
                            break;
                        }
                        previous = difference;
                    }
                    columns = bestColumns;
                } else {
                    columns = startspan;
                }
            }
        }

        return columns;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        //remove the reference to the recyclerview
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        //store a weak reference to the recyclerview so that it can be used for setting the span count when the layout is known
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Computes on attach so the column count suits the width at once, or is scheduled for
        // after the first layout.
        setSpanCount(computeSpanCount(spanCount));
    }

}
