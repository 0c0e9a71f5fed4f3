package com.zalnera.editersdk.demo.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows an image and a tip centred over the activity's content while its list is empty. The view
 * is added to the content frame by the constructor, so call it after setContentView. It is not
 * clickable, so touches still reach the list below it.
 */
public class EmptyViewHelper {
    private LinearLayout mEmptyView;
    private ImageView mImageView;
    private TextView mTipView;

    public EmptyViewHelper(Activity activity) {
        mEmptyView = new LinearLayout(activity);
        mEmptyView.setOrientation(LinearLayout.VERTICAL);
        mEmptyView.setGravity(Gravity.CENTER_HORIZONTAL);
        mEmptyView.setVisibility(View.GONE);

        mImageView = new ImageView(activity);
        mEmptyView.addView(mImageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTipView = new TextView(activity);
        mTipView.setGravity(Gravity.CENTER);
        mEmptyView.addView(mTipView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(mEmptyView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Sets the tip text and the image shown above it.
     */
    public void update(String tip, int drawableRes) {
        mTipView.setText(tip);
        mImageView.setImageResource(drawableRes);
    }

    public void showEmptyView(boolean show) {
        mEmptyView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
