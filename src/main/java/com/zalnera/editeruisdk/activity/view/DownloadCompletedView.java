/*
 * Draws a square download-status button whose look depends on one of three states: a fixed icon
 * before download, a different fixed icon after it, and, while downloading, a thin full ring under
 * a thicker arc whose sweep follows the progress. Colours and the starting progress come from the
 * TasksCompletedView styleable when the view is inflated. Callers then use setDownloadState and
 * setProgress; each only stores the value and schedules a redraw, so onDraw reads whatever was set
 * last.
 */
package com.zalnera.editeruisdk.activity.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.zalnera.editeruisdk.R;

public class DownloadCompletedView extends View {

    public enum State {
        UNDOWNLOAD,
        DOWNLOADING,
        DOWNLOADED
    }

    // 画圆所在的距形区域
    private RectF mBgRectF;

    /**
     * 圆形的半径
     */
    private float mRadius;

    private float mStrokeWidth = 10;

    private float mRingRadius;
    private float mRingStrokeWidth = 2;

    private int mXCenter;
    private int mYCenter;
    /**
     * Progress is a share of this fixed total, so setProgress expects 0 to 100; for example, 25
     * sweeps 25/100*360 = 90 degrees.
     */
    private int mTotalProgress = 100;
    private int mProgress;
    private int mRingColor;
    private int mRingBgColor;
    private int mWidth;
    private int mHeight;

    private Paint mRingPaint;
    private Paint mRingBgPaint;

    private State mDownloadState = State.UNDOWNLOAD;
    private Drawable mDownloadingDrawable;
    private Drawable mUndownloadDrawable;
    private Drawable mDownloadedDrawable;

    public DownloadCompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes must be read first, because initVariable copies mRingColor into the paints
        // when it builds them.
        initAttrs(context, attrs);
        initVariable();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TasksCompletedView, 0, 0);
        mRingColor = typeArray.getColor(R.styleable.TasksCompletedView_ringColor, 0xFFFFFFFF);
        mRingBgColor = typeArray.getColor(R.styleable.TasksCompletedView_ringBgColor, 0xFFFFFFFF);
        mProgress = typeArray.getInt(R.styleable.TasksCompletedView_progress, 0);
        typeArray.recycle();

        Resources res = getResources();
        mUndownloadDrawable = res.getDrawable(R.drawable.audio_undownload);
        mDownloadedDrawable = res.getDrawable(R.drawable.audio_downloaded);
    }

    private void initVariable() {
        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mRingStrokeWidth);

        mRingBgPaint = new Paint();
        mRingBgPaint.setAntiAlias(true);
        mRingBgPaint.setColor(mRingColor);
        mRingBgPaint.setStyle(Paint.Style.STROKE);
        mRingBgPaint.setStrokeWidth(mStrokeWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Height always copies the width spec's size, so the view stays square whatever height the
        // layout asks for, and the icons and rings fill that square.
        mHeight = mWidth;
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mDownloadState==State.UNDOWNLOAD){
            mUndownloadDrawable.setBounds(0,0,mWidth, mHeight);
            mUndownloadDrawable.draw(canvas);
        }else if(mDownloadState==State.DOWNLOADED){
            mDownloadedDrawable.setBounds(0,0,mWidth, mHeight);
            mDownloadedDrawable.draw(canvas);
        }else if(mDownloadState == State.DOWNLOADING){
            mXCenter = mWidth/2;
            mYCenter = mWidth/2;

            // Each oval is inset by half its stroke width, because a stroke is centred on the
            // oval's edge; with the 10px progress stroke the oval runs from 5 to width-5, keeping
            // the stroke inside the view.
            RectF oval = new RectF(mRingStrokeWidth/2, mRingStrokeWidth/2, mWidth-mRingStrokeWidth/2, mHeight-mRingStrokeWidth/2);
            canvas.drawArc(oval, -90, 360, false, mRingPaint);
            oval = new RectF(mStrokeWidth/2, mStrokeWidth/2, mWidth-mStrokeWidth/2, mHeight-mStrokeWidth/2);
            // A start angle of -90 puts zero progress at twelve o'clock, and the sweep grows
            // clockwise.
            canvas.drawArc(oval, -90, ((float)mProgress/(float)mTotalProgress) * 360, false, mRingBgPaint);
        }
    }

    public void setDownloadState(State state){
        mDownloadState = state;
        // postInvalidate lets these setters be called off the UI thread, for example from a
        // download callback.
        postInvalidate();
    }

    public void setProgress(int progress){
        mProgress = progress;
        postInvalidate();
    }
}
