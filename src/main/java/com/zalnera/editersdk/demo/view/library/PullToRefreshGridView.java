/*
 * Supplies the GridView that PullToRefreshBase wraps and tells the base when a pull may start. The
 * top counts as ready when the first item is at or below the top padding. The bottom counts as
 * ready when the last item ends inside the bottom padding. With no children laid out, both ends
 * count as ready, so an empty grid can be pulled either way.
 */
package com.zalnera.editersdk.demo.view.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Pull-to-refresh around a GridView. The grid takes the GridView attributes of this view's XML
 * element (numColumns, spacing, ...).
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView gridView = new GridView(context, attrs);
        // The XML id stays with this view only.
        gridView.setId(View.NO_ID);
        return gridView;
    }

    public void setAdapter(ListAdapter adapter) {
        // Goes to the inner grid, because this view itself is a LinearLayout.
        mRefreshableView.setAdapter(adapter);
    }

    @Override
    protected boolean isReadyForPullStart() {
        if (mRefreshableView.getChildCount() == 0) {
            return true;
        }
        // Position 0 alone is not enough: with padding 8, a first child whose top is 0 is partly
        // scrolled off, so the top is not ready.
        return mRefreshableView.getFirstVisiblePosition() == 0
                && mRefreshableView.getChildAt(0).getTop() >= mRefreshableView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        int childCount = mRefreshableView.getChildCount();
        if (childCount == 0) {
            return true;
        }
        // The last item must be visible and must end within the padding. For example, with height
        // 800 and padding 10, a bottom of 790 is ready and 795 is not.
        return mRefreshableView.getLastVisiblePosition() == mRefreshableView.getCount() - 1
                && mRefreshableView.getChildAt(childCount - 1).getBottom()
                        <= mRefreshableView.getHeight() - mRefreshableView.getPaddingBottom();
    }
}
