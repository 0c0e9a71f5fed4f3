package com.zalnera.editersdk.demo.view.library;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Vertical container of a top indicator, the refreshable view T and a bottom indicator. A pull
 * down while T is at its top, or a pull up while it is at its bottom, shows that end's indicator
 * with its pull label, then its release label once the finger is far enough. Releasing there
 * shows the refreshing label and calls the listener; the indicator stays until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener2<V extends View> {
        public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);
        public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int STATE_RESET = 0;
    private static final int STATE_PULL_TO_REFRESH = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    /**
     * How far, in dp from the touch-down point, a pull must go before a release refreshes.
     */
    private static final int RELEASE_DISTANCE_DP = 60;

    protected T mRefreshableView;
    private Indicator mHeader;
    private Indicator mFooter;
    /**
     * Indicator of the pull in progress or refreshing, null while reset.
     */
    private Indicator mCurrent;
    private int mState = STATE_RESET;
    private boolean mIsBeingDragged = false;
    private float mInitialY;
    private int mTouchSlop;
    private int mReleaseDistance;
    private OnRefreshListener2<T> mOnRefreshListener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mReleaseDistance = (int) (RELEASE_DISTANCE_DP * getResources().getDisplayMetrics().density);

        mHeader = new Indicator(context);
        mFooter = new Indicator(context);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mHeader.mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(mFooter.mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Creates the view that is pulled; attrs are the ones of this view's XML element.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True while the refreshable view shows its very top.
     */
    protected abstract boolean isReadyForPullStart();

    /**
     * True while the refreshable view shows its very bottom.
     */
    protected abstract boolean isReadyForPullEnd();

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Labels of both indicators.
     */
    public ILoadingLayout getLoadingLayoutProxy() {
        return getLoadingLayoutProxy(true, true);
    }

    /**
     * Labels of the top indicator (includeStart), the bottom one (includeEnd), or both.
     */
    public ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        LoadingLayoutProxy proxy = new LoadingLayoutProxy();
        if (includeStart) {
            proxy.mIndicators.add(mHeader);
        }
        if (includeEnd) {
            proxy.mIndicators.add(mFooter);
        }
        return proxy;
    }

    /**
     * Ends the refreshing state and hides its indicator. Does nothing while no refresh runs.
     */
    public void onRefreshComplete() {
        if (mState == STATE_REFRESHING) {
            mCurrent = null;
            setState(STATE_RESET);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mState == STATE_REFRESHING) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfReady(event.getY());
                }
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mState == STATE_REFRESHING) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch, e.g. before the grid is laid out.
                mInitialY = event.getY();
                mIsBeingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfReady(event.getY());
                } else {
                    updatePull(event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    updatePull(event.getY());
                    if (mState == STATE_RELEASE_TO_REFRESH) {
                        setState(STATE_REFRESHING);
                        if (mOnRefreshListener != null) {
                            if (mCurrent == mHeader) {
                                mOnRefreshListener.onPullDownToRefresh(this);
                            } else {
                                mOnRefreshListener.onPullUpToRefresh(this);
                            }
                        }
                    } else {
                        mCurrent = null;
                        setState(STATE_RESET);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    mCurrent = null;
                    setState(STATE_RESET);
                }
                return true;
        }
        return false;
    }

    /**
     * Starts a pull once the finger has moved past the touch slop towards an end that is ready.
     */
    private void startDragIfReady(float y) {
        float diff = y - mInitialY;
        if (diff > mTouchSlop && isReadyForPullStart()) {
            mCurrent = mHeader;
        } else if (diff < -mTouchSlop && isReadyForPullEnd()) {
            mCurrent = mFooter;
        } else {
            return;
        }
        mIsBeingDragged = true;
        updatePull(y);
    }

    private void updatePull(float y) {
        float distance = (mCurrent == mHeader) ? y - mInitialY : mInitialY - y;
        setState(distance >= mReleaseDistance ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH);
    }

    private void setState(int state) {
        mState = state;
        mHeader.show(mCurrent == mHeader ? state : STATE_RESET);
        mFooter.show(mCurrent == mFooter ? state : STATE_RESET);
    }

    /**
     * One indicator: a TextView, hidden while reset, showing the label of its state and, below it,
     * the last-updated label when one is set.
     */
    private static class Indicator implements ILoadingLayout {
        private TextView mText;
        private CharSequence mPullLabel = "Pull to refresh";
        private CharSequence mRefreshingLabel = "Refreshing...";
        private CharSequence mReleaseLabel = "Release to refresh";
        private CharSequence mLastUpdatedLabel;
        private int mState = STATE_RESET;

        Indicator(Context context) {
            mText = new TextView(context);
            mText.setGravity(Gravity.CENTER);
            int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
            mText.setPadding(0, padding, 0, padding);
            mText.setVisibility(View.GONE);
        }

        void show(int state) {
            mState = state;
            refresh();
        }

        private void refresh() {
            if (mState == STATE_RESET) {
                mText.setVisibility(View.GONE);
                return;
            }
            CharSequence label;
            if (mState == STATE_REFRESHING) {
                label = mRefreshingLabel;
            } else if (mState == STATE_RELEASE_TO_REFRESH) {
                label = mReleaseLabel;
            } else {
                label = mPullLabel;
            }
            if (!TextUtils.isEmpty(mLastUpdatedLabel)) {
                label = TextUtils.concat(label, "\n", mLastUpdatedLabel);
            }
            mText.setText(label);
            mText.setVisibility(View.VISIBLE);
        }

        @Override
        public void setPullLabel(CharSequence pullLabel) {
            mPullLabel = pullLabel;
            refresh();
        }

        @Override
        public void setRefreshingLabel(CharSequence refreshingLabel) {
            mRefreshingLabel = refreshingLabel;
            refresh();
        }

        @Override
        public void setReleaseLabel(CharSequence releaseLabel) {
            mReleaseLabel = releaseLabel;
            refresh();
        }

        @Override
        public void setTextTypeface(Typeface tf) {
            mText.setTypeface(tf);
        }

        @Override
        public void setLoadingDrawable(Drawable imageDrawable) {
            mText.setCompoundDrawablesWithIntrinsicBounds(imageDrawable, null, null, null);
        }

        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            mLastUpdatedLabel = label;
            refresh();
        }
    }

    /**
     * Passes every call on to the chosen indicators.
     */
    private static class LoadingLayoutProxy implements ILoadingLayout {
        private ArrayList<Indicator> mIndicators = new ArrayList<Indicator>();

        @Override
        public void setPullLabel(CharSequence pullLabel) {
            for (Indicator indicator : mIndicators) {
                indicator.setPullLabel(pullLabel);
            }
        }

        @Override
        public void setRefreshingLabel(CharSequence refreshingLabel) {
            for (Indicator indicator : mIndicators) {
                indicator.setRefreshingLabel(refreshingLabel);
            }
        }

        @Override
        public void setReleaseLabel(CharSequence releaseLabel) {
            for (Indicator indicator : mIndicators) {
                indicator.setReleaseLabel(releaseLabel);
            }
        }

        @Override
        public void setTextTypeface(Typeface tf) {
            for (Indicator indicator : mIndicators) {
                indicator.setTextTypeface(tf);
            }
        }

        @Override
        public void setLoadingDrawable(Drawable imageDrawable) {
            for (Indicator indicator : mIndicators) {
                indicator.setLoadingDrawable(imageDrawable);
            }
        }

        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            for (Indicator indicator : mIndicators) {
                indicator.setLastUpdatedLabel(label);
            }
        }
    }
}
