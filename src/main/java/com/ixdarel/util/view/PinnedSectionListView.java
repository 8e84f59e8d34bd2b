/*
 * Draws the rows first, then paints one header view over their top on every draw pass.
 * updatePinnedView walks back from the first visible position to the nearest header row. It binds
 * that row into a reused view and works out how far the next visible header pushes it up.
 * dispatchDraw then paints the view at the top padding, shifted by that offset. pinnedView and
 * pinnedOffset carry this state between the two methods. Nothing is drawn when the adapter lacks
 * the interface, the list has no children, or no header lies at or above the first row.
 */
package com.ixdarel.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header row of the topmost visible section drawn at its top while the
 * section's rows scroll under it. The next section's header pushes it up. Headers are the rows for
 * which the adapter, when it implements PinnedSectionAdapter, answers isPinnedSection.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionAdapter {
        boolean isPinnedSection(int position);
    }

    private View pinnedView;
    private int pinnedOffset;

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void updatePinnedView() {
        ListAdapter adapter = getAdapter();
        int first = getFirstVisiblePosition();
        int section = -1;
        if (adapter instanceof PinnedSectionAdapter && getChildCount() > 0) {
            // Starts at the smaller of first and the last index, so a list that has shrunk is
            // never asked about a position past its end. Stops at the first hit: with headers at 0
            // and 3 and first at 4, section becomes 3.
            for (int i = Math.min(first, adapter.getCount() - 1); i >= 0 && section < 0; i--) {
                if (((PinnedSectionAdapter) adapter).isPinnedSection(i)) {
                    section = i;
                }
            }
        }
        if (section < 0) {
            pinnedView = null;
            return;
        }
        // Bound again on every pass, so a changed list never shows a stale header.
        pinnedView = adapter.getView(section, pinnedView, this);
        // The view is measured to the content width between the paddings, and UNSPECIFIED height
        // lets it take its natural height.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
        pinnedOffset = 0;
        // Starts at child 1 because child 0 is the row under the pinned header, and child i shows
        // position first + i. The first later header caps the offset. For a 40 px pinned view and
        // a next header 25 px below the top padding, the offset is min(0, 25 - 40) = -15, so the
        // pinned view slides up 15 px. At 60 px it stays 0.
        for (int i = 1; i < getChildCount(); i++) {
            if (((PinnedSectionAdapter) adapter).isPinnedSection(first + i)) {
                int top = getChildAt(i).getTop() - getPaddingTop();
                pinnedOffset = Math.min(0, top - pinnedView.getHeight());
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The rows go first so the header is painted over them.
        super.dispatchDraw(canvas);
        updatePinnedView();
        if (pinnedView != null) {
            // save and restore keep the translation from reaching anything drawn after the list's
            // children.
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }
}
