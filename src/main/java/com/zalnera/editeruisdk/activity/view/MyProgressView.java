/*
 * Shows a centred white tip line above a 200 dp wide horizontal bar whose maximum is 100. The line
 * holds the tip, a space, the percentage and a percent sign. Both setters store their value and
 * rebuild the text through updateTip, so they may be called in any order.
 */
package com.zalnera.editeruisdk.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnera.editeruisdk.utils.ConstInfo;

/**
 * A tip line with the percentage, above a horizontal progress bar. Both are built in code.
 */
public class MyProgressView extends LinearLayout {

    private TextView mTipView;
    private ProgressBar mProgressBar;
    private String mTip = "";
    private int mProgress;

    public MyProgressView(Context context) {
        this(context, null);
    }

    public MyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = ConstInfo.dip2px(context, 16);
        setPadding(padding, padding, padding, padding);

        mTipView = new TextView(context);
        mTipView.setTextColor(Color.WHITE);
        mTipView.setGravity(Gravity.CENTER);
        addView(mTipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        LayoutParams params = new LayoutParams(ConstInfo.dip2px(context, 200), LayoutParams.WRAP_CONTENT);
        params.topMargin = ConstInfo.dip2px(context, 8);
        addView(mProgressBar, params);
        // Fills the text before any setter runs; with the empty tip and progress 0 it reads " 0%".
        updateTip();
    }

    public void setProgressTip(String tip) {
        mTip = tip;
        updateTip();
    }

    /**
     * @param progress percent, 0..100
     */
    public void setProgress(int progress) {
        mProgress = progress;
        // The bar's max is 100, so a progress of 42 fills 42 percent of its width.
        mProgressBar.setProgress(progress);
        updateTip();
    }

    private void updateTip() {
        // With tip "Exporting" and progress 42 this shows "Exporting 42%".
        mTipView.setText(mTip + " " + mProgress + "%");
    }
}
