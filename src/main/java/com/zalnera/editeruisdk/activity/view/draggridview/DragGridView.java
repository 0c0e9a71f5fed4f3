package com.zalnera.editeruisdk.activity.view.draggridview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.utils.ConstInfo;

/**
 * GridView whose adapter must be a DragGridBaseAdapter. A tap on a cell goes to onClick, a tap on
 * the cell's R.id.video_delete icon to onClickDelete. A long press picks the cell up: its image
 * follows the finger while the cell itself is hidden, and moving over another cell swaps the two.
 */
public class DragGridView extends GridView {

    private final int mTouchSlop;
    private final long mLongPressTimeout = ViewConfiguration.getLongPressTimeout();

    private int mDownX;
    private int mDownY;
    private int mMoveX;
    private int mMoveY;
    /**
     * Position under the finger at ACTION_DOWN, then the current position of the dragged item.
     */
    private int mDragPosition = INVALID_POSITION;
    /**
     * True once the finger has left the touch slop without a drag, so the gesture is a scroll.
     */
    private boolean mIsMoved;
    private boolean mIsDrag;
    /**
     * Picture of the dragged cell, drawn at the finger with the offset it was grabbed at.
     */
    private Bitmap mDragBitmap;
    private int mOffsetX;
    private int mOffsetY;

    private Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private DragGridBaseAdapter getDragAdapter() {
        return (DragGridBaseAdapter) getAdapter();
    }

    /**
     * Handled here rather than in onTouchEvent so that it works whatever the cells do with
     * touches. While dragging, neither the cells nor GridView's scrolling see the moves.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) ev.getX();
                mDownY = (int) ev.getY();
                mIsMoved = false;
                mDragPosition = pointToPosition(mDownX, mDownY);
                if (mDragPosition != INVALID_POSITION) {
                    postDelayed(mLongPressRunnable, mLongPressTimeout);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mMoveX = (int) ev.getX();
                mMoveY = (int) ev.getY();
                if (mIsDrag) {
                    onDragMove();
                    return true;
                }
                if (!mIsMoved && (Math.abs(mMoveX - mDownX) > mTouchSlop || Math.abs(mMoveY - mDownY) > mTouchSlop)) {
                    // Moving before the long press timed out makes the gesture an ordinary scroll.
                    mIsMoved = true;
                    removeCallbacks(mLongPressRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(mLongPressRunnable);
                if (mIsDrag) {
                    stopDrag();
                    cancelSuperTouch(ev);
                    return true;
                }
                if (!mIsMoved && mDragPosition != INVALID_POSITION) {
                    onTap(mDragPosition, (int) ev.getX(), (int) ev.getY());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPressRunnable);
                if (mIsDrag) {
                    stopDrag();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The delete icon counts only while visible; anywhere else on the cell is a plain tap.
     */
    private void onTap(int position, int x, int y) {
        View cell = getChildAt(position - getFirstVisiblePosition());
        View delete = cell == null ? null : cell.findViewById(R.id.video_delete);
        if (delete != null && delete.getVisibility() == VISIBLE) {
            Rect rect = new Rect(0, 0, delete.getWidth(), delete.getHeight());
            offsetDescendantRectToMyCoords(delete, rect);
            if (rect.contains(x, y)) {
                getDragAdapter().onClickDelete(position);
                return;
            }
        }
        getDragAdapter().onClick(position);
    }

    private void startDrag() {
        View cell = getChildAt(mDragPosition - getFirstVisiblePosition());
        if (cell == null || !getDragAdapter().canSwapItem(mDragPosition)) {
            return;
        }
        Log.d(ConstInfo.TAG, "DragGridView start drag position=" + mDragPosition);
        mIsDrag = true;
        mDragBitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(mDragBitmap));
        mOffsetX = mDownX - cell.getLeft();
        mOffsetY = mDownY - cell.getTop();
        mMoveX = mDownX;
        mMoveY = mDownY;
        getDragAdapter().setHideItem(mDragPosition);
        invalidate();
    }

    /**
     * Over another swappable cell, the two items are swapped and the hidden cell follows the
     * dragged item to its new position.
     */
    private void onDragMove() {
        int position = pointToPosition(mMoveX, mMoveY);
        if (position != INVALID_POSITION && position != mDragPosition && getDragAdapter().canSwapItem(position)) {
            getDragAdapter().setHideItem(position);
            getDragAdapter().reorderItems(mDragPosition, position);
            mDragPosition = position;
        }
        invalidate();
    }

    private void stopDrag() {
        mIsDrag = false;
        mDragBitmap.recycle();
        mDragBitmap = null;
        getDragAdapter().setHideItem(-1);
        invalidate();
    }

    /**
     * GridView and the cell saw the DOWN of a drag but none of its moves; a CANCEL resets them.
     */
    private void cancelSuperTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, mMoveX - mOffsetX, mMoveY - mOffsetY, null);
        }
    }
}
