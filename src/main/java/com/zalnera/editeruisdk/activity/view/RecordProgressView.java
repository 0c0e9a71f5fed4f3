/*
 * Draws a horizontal bar of recorded progress in one of two modes. In progress mode only the first
 * stored value is drawn, as a filled rectangle from the left edge scaled against the maximum. In
 * list mode every stored value becomes its own segment laid end to end, with a separator strip
 * between neighbours, and the last segment can be painted in a highlight colour. The synchronized
 * setters and removers change one list that the synchronized onDraw reads, so an edit and a draw
 * don't interleave, and each change posts a redraw. Width and height are taken in onLayout.
 */
package com.zalnera.editeruisdk.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.utils.ConstInfo;

import java.util.ArrayList;

/**
 * 表示录制进度的进度条。
 */
public class RecordProgressView extends View {
    boolean mIsProgressModel = true; // true 进度模式，false列表模式
    int mBgColor;
    int mProgressColor;
    int mProgressSelectColor;
    /**
     * One entry per recorded segment, in recording order; each value is measured against
     * mMaxProgress, not in pixels.
     */
    ArrayList<Integer> mProgressList = new ArrayList<Integer>();
    Paint mBgPaint;
    Paint mProgressPaint;
    Paint mProgressSelectPaint;
    Paint mSperatorPaint;
    int mMaxProgress;
    int mWidth;
    int mHeight;
    int mSperatorWidth;
    int mSperatorColor;

    /**
     * Stays null until the first layout, which is how onDraw tells whether a size is available to
     * draw the background.
     */
    RectF mBgRectF = null;

    boolean mIsSelectLastProgress = false;

    public RecordProgressView(Context context) {
        this(context, null, 0);
    }
    public RecordProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public RecordProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttrs(context, attrs);
        initVariable();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RecordProgressView, 0, 0);
        mMaxProgress = ta.getInt(R.styleable.RecordProgressView_max, 100);
        mIsProgressModel = ta.getBoolean(R.styleable.RecordProgressView_progressModel, true);
        mBgColor = ta.getColor(R.styleable.RecordProgressView_bgColor, 0xFFFFFFFF);
        mProgressColor = ta.getColor(R.styleable.RecordProgressView_progressColor, 0xFFFFFFFF);
        mProgressSelectColor = ta.getColor(R.styleable.RecordProgressView_progressSelectColor, 0xFFFFFFFF);
        // Defaults to 2 pixels when the attribute is absent; it is read as a dimension, so a dp
        // value in XML is converted to pixels here.
        mSperatorWidth = ta.getDimensionPixelSize(R.styleable.RecordProgressView_speratorWidth, 2);
        mSperatorColor = ta.getColor(R.styleable.RecordProgressView_speratorColor, 0xFFFFFFFF);
        ta.recycle();
    }

    private Paint createFillPaint(int color){
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        return p;
    }
    private void initVariable() {
        mBgPaint = createFillPaint(mBgColor);
        mProgressPaint = createFillPaint(mProgressColor);
        mProgressSelectPaint = createFillPaint(mProgressSelectColor);
        // 未设置分隔线颜色时使用背景色
        mSperatorPaint = createFillPaint((mSperatorColor==0xFFFFFFFF)?mBgColor:mSperatorColor);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        //获取自身控件宽高

        mWidth = r - l;
        mHeight = b - t;

        mBgRectF = new RectF(0, 0, mWidth, mHeight);

        Log.d(ConstInfo.TAG, "RecordProgressView onLayout width="+mWidth + " height="+mHeight);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw bg
        if(mBgRectF != null) {
            canvas.drawRect(mBgRectF, mBgPaint);
        }

        //draw progress
        if(mIsProgressModel) {
            if (!mProgressList.isEmpty()) {
                //since there is only one progress.
                int p = mProgressList.get(0);
                // Float division keeps the fraction: a value of 30 with a maximum of 100 fills 0.3
                // of the width, which is 90px of a 300px bar.
                float value = (float)p / (float)mMaxProgress;
                float right = mWidth * value;

                RectF picProgressRect = new RectF(0, 0, right, mHeight);
                canvas.drawRect(picProgressRect, mProgressPaint);
            }
        }else{
            if(!mProgressList.isEmpty()){
                float right = 0;
                // Room for one separator per segment is taken off first, and the rest is shared
                // out by each value's share of the maximum. Example: a 300px width, three segments
                // and 2px separators leave 294px, so a value of 50 out of 100 spans 147px.
                float totalWidth = mWidth - mProgressList.size()*mSperatorWidth;
                for(int i=0; i<mProgressList.size(); i++){
                    int p = mProgressList.get(i);
                    float val = (float)p/(float)mMaxProgress;
                    float left = right;
                    right = left + totalWidth*val;
                    RectF progressRect = new RectF(left,0, right,mHeight);
                    // draw progress
                    if(mIsSelectLastProgress && (i==mProgressList.size()-1)) {
                        canvas.drawRect(progressRect, mProgressSelectPaint);
                    }else{
                        canvas.drawRect(progressRect, mProgressPaint);
                    }

                    // No separator follows the last segment, so each strip sits between two
                    // segments.
                    if(i<mProgressList.size()-1){
                        // draw sperator
                        left = right;
                        right = left + mSperatorWidth;
                        RectF speratorRect = new RectF(left,0, right,mHeight);
                        canvas.drawRect(speratorRect, mSperatorPaint);
                    }
                }
            }
        }
    }

    // 切换成列表或者进度模式
    public void setProgressModel(boolean value){
        mIsProgressModel = value;
        postInvalidate();
    }

    // 设置最大值
    public void setMax(int value){
        mMaxProgress = value;
        postInvalidate();
    }
    public synchronized void setProgress(int progress, int index){
        // An index inside the list replaces that segment. Any index at or past the end appends at
        // the end, not at that index, so passing 5 to a two-entry list makes a third entry.
        if(index<mProgressList.size()) {
            mProgressList.set(index, progress);
        }else {
            mProgressList.add(progress);
        }
        postInvalidate();
    }
    public synchronized void setProgress(int progress){
        // Progress mode keeps its value at position 0 and creates it on the first call, so
        // repeated calls update the list rather than grow it.
        if(mProgressList.isEmpty()) {
            mProgressList.add(progress);
        }else {
            mProgressList.set(0, progress);
        }
        postInvalidate();
    }

    public void setSelectLastProgress(boolean value){
        mIsSelectLastProgress = value;
        postInvalidate();
    }
    public synchronized void removeLastProgress(){
        if(!mProgressList.isEmpty()) {
            // Clearing the highlight means the segment that becomes last is not shown as selected
            // until setSelectLastProgress is called again.
            mIsSelectLastProgress = false;
            mProgressList.remove(mProgressList.size()-1);
            postInvalidate();
        }
    }
    public synchronized void removeAllProgress(){
        // The empty check skips the redraw when there is nothing to remove.
        if(!mProgressList.isEmpty()) {
            mProgressList.clear();
            mIsSelectLastProgress = false;
            postInvalidate();
        }
    }
}
