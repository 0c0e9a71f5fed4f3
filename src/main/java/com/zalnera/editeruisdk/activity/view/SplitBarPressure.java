/*
 * Draws a split-point picker for a video: a row of seven images under a text strip, a draggable
 * thumb over the row, and a time label above the thumb. The split is held both as a progress value
 * and as the thumb's pixel centre, mOffsetLeft. onMeasure and setSplitProgress turn progress into
 * a position; onDraw turns the position back into progress and reports it to the listener when it
 * changes. A drag moves the thumb only if the press began on it, and the listener hears when the
 * gesture starts and ends.
 */
package com.zalnera.editeruisdk.activity.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.utils.ConstInfo;

import java.math.BigDecimal;
import java.util.concurrent.CopyOnWriteArrayList;

public class SplitBarPressure extends View {
    /**
     * The thumb container to handle image click
     */
    private Drawable mThumbLeft;
    /**
     * The time bg container to handle the time bar
     */
    private Drawable mTimeBg;
    /**
     * Holds at least seven drawables: init fills it with the default icon, and setImageList pads a
     * shorter list back up to seven.
     */
    private CopyOnWriteArrayList<Drawable> mCopyOnWriteImageList = new CopyOnWriteArrayList<Drawable>();
    private Context mContext;

    private int mImageWidth;// the width of single pic
    private int mImageHeight;// the height of single pic
    private int mTextAreaHeight;// the height of text background
    private int mThumbWidth;// the width of left thumb
    private int mThumbHeight;// the height of left thumb
    private int mTimeBgWidth;// the width of time background
    private double mMaxProgress;// the max time of the video
    private double mSplitProgress;// current split time position
    int mViewWidth;// the width of the whole view
    int mViewHeight;// the height of the whole view
    /**
     * Pixels the thumb's centre can travel: the view width minus one thumb width, so the centre
     * runs from mThumbWidth/2 to mThumbWidth/2 + mDistance.
     */
    private int mDistance = 0;

    Paint mTextPaint = new Paint();
    Paint mBgPaint = new Paint();
    RectF mViewRect = new RectF();

    /**
     * Pixel x of the thumb's centre, kept to two decimals by formatDouble.
     */
    private double mOffsetLeft = 0;

    private OnSeekBarChangeListener mBarChangeListener;

    /*
     * 没有点在任何区域
     */
    private static final int CLICK_INVALID = 0;
    /*
     * 点在分割区域
     */
    private static final int CLICK_ON_SPLIT = 1;

    private int mFlag = CLICK_INVALID; // whether the touch down hit the split thumb
    private static final String TAG = "SplitBarPressure";
    private static final int MAX_PIC_COUNT = 7; // show 7 pics in video seek bar

    public SplitBarPressure(Context context) {
        this(context, null);
    }

    public SplitBarPressure(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplitBarPressure(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public void setImageList(CopyOnWriteArrayList<String> list) {
        // 防御
        if (list != null && !list.isEmpty()) {
            mCopyOnWriteImageList.clear();
            for (String filePath : list) {
                // The old images are cleared first, so the new paths replace the row rather than
                // extend it.
                mCopyOnWriteImageList.add(new BitmapDrawable(filePath));
            }

            // 如果图片不足7张就使用默认的填满
            Resources res = getResources();
            Drawable defaultDrawable = res.getDrawable(R.drawable.default_ico);
            // With fewer than seven paths, the tail is filled with one shared default drawable so
            // the row spans seven slots; a null or empty list leaves the current images as they
            // are.
            while (mCopyOnWriteImageList.size() < MAX_PIC_COUNT) {
                mCopyOnWriteImageList.add(defaultDrawable);
            }
            refresh();
        }
    }

    /**
     * 初始化图片集合，拖动块，时间文本框及画笔
     *
     */
    private void init() {
        Resources res = getResources();
        Drawable defaultDrawable = res.getDrawable(R.drawable.default_ico);
        // 创建默认的空集合
        for (int i = 0; i < MAX_PIC_COUNT; i++) {
            mCopyOnWriteImageList.add(defaultDrawable);
        }

        // The text strip is a fixed 50dp tall, and the image row, thumb hit zone and view height
        // are all measured downward from it.
        mTextAreaHeight = ConstInfo.dip2px(mContext, 50);

        mThumbLeft = res.getDrawable(R.drawable.seek_splite_bg);
        mTimeBg = res.getDrawable(R.drawable.split_bar_bg);
        mThumbWidth = mThumbLeft.getIntrinsicWidth();
        mThumbHeight = mThumbLeft.getIntrinsicHeight();


        Log.d(ConstInfo.TAG, "mThumbWidth:" + mThumbWidth + ",mThumbHeight"
                + mThumbHeight);
        mTimeBgWidth = mTimeBg.getIntrinsicWidth();

        // 初始化画笔
        preparePaint(res);
    }


    /**
     * 初始化画笔
     */
    private void preparePaint(Resources res) {
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(ConstInfo.dip2px(mContext, 14));

        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(res.getColor(R.color.color_FF36353D));
        mBgPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 测量自定义view
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Integer division gives every slot the same width, so leftover pixels stay at the right
        // end: 703px gives seven 100px images and 3px uncovered. Images are square.
        mImageWidth = widthSize / MAX_PIC_COUNT;// 图片等宽
        mImageHeight = mImageWidth; // 图片等高

        // the distance the thumb can travel
        mDistance = widthSize - mThumbWidth;

        // Maps progress onto the travel range. Example: a 700px width and a 40px thumb give
        // mDistance 660, so a split of 5000 out of 10000 puts the centre at 330 + 20 = 350. While
        // mMaxProgress is 0 the ratio is NaN, formatDouble turns it into 0, and the thumb sits at
        // the far left.
        mOffsetLeft = formatDouble(mSplitProgress / mMaxProgress * mDistance)
                + mThumbWidth / 2;

        mViewWidth = widthSize;
        // The height spec is ignored: the height is the text strip plus one thumb height.
        mViewHeight = mTextAreaHeight + mThumbHeight;

        mViewRect = new RectF(0, 0, mViewWidth, mViewHeight);
        Log.d(TAG, "width" + widthSize + ",mDistance" + mDistance + ",mOffsetLeft" + mOffsetLeft + ",mViewWidth" + mViewWidth + ",mViewHeight" + mViewHeight);
        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制背景色，图片集合，以及指示器
        canvas.drawRect(mViewRect, mBgPaint);

        //init param judge the pic's position
        int left = 0;
        int top = mTextAreaHeight;
        int right = 0;
        int bottom = mTextAreaHeight + mImageHeight;

        // Images are laid left to right, each mImageWidth wide, all sharing the same top and
        // bottom.
        for (Drawable drawable : mCopyOnWriteImageList) {
            // 每配置一张图片后，left和right添加一个图片的宽度
            right = left + mImageWidth;

            drawable.setBounds(left, top, right, bottom);
            drawable.draw(canvas);

            left = right;
        }

        // 绘制左边的中间拖动区域
        mThumbLeft.setBounds((int) (mOffsetLeft - mThumbWidth / 2),
                (int) (top * 0.8), (int) (mOffsetLeft + mThumbWidth / 2),
                (int) (bottom * 1.1));
        // The thumb's bounds run from 0.8 of the row's top to 1.1 of its bottom, so the thumb
        // sticks out past the image row at both ends.
        mThumbLeft.draw(canvas);

        // 绘制中间文字背景框
        mTimeBg.setBounds((int) mOffsetLeft - mTimeBgWidth / 2,
                ConstInfo.dip2px(mContext, 20),
                (int) (mOffsetLeft + mTimeBgWidth / 2),
                ConstInfo.dip2px(mContext, 45));
        mTimeBg.draw(canvas);

        // 绘制分割点在文本区域的文字
        int splitProgress = (formatInt ((mOffsetLeft - mThumbWidth / 2) * mMaxProgress / mDistance));// get splite offsetLeft

        // The shown time is recomputed from the thumb's pixel position, the inverse of the
        // onMeasure mapping: with the numbers above, (350 - 20) * 10000 / 660 rounds to 5000. A
        // zero mDistance makes the value NaN or infinite, and formatInt returns 0.
        canvas.drawText(formatText(splitProgress),
                (float) (mOffsetLeft - 2),
                ConstInfo.dip2px(mContext, 35),
                mTextPaint);

        Log.d("drawText", "x:" + ((int) mOffsetLeft - 2 - 2) + ",y:" + 60);
        // The listener is called from inside drawing, once per new value. Storing the value in
        // mSplitProgress first keeps the next draw from reporting it again. With no listener set,
        // mSplitProgress is not updated here.
        if (mBarChangeListener != null && splitProgress != mSplitProgress) {
            mSplitProgress = splitProgress;
            mBarChangeListener.onProgressChanged(this, splitProgress);
        }
    }

    /**
     * 把进度格式化为时间文本
     *
     * @param s the progress value
     * @return the time text
     */
    String formatText(int s) {
        return ConstInfo.progress2TimeString3(s, false, false);
    }

    // 处理拖动分割点的触摸事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // ACTION_DOWN decides once per gesture whether the thumb will follow the finger, and the
        // later moves reuse mFlag.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            //get the area of down event
            mFlag = getAreaFlag(event);

            if (mBarChangeListener != null) {

                //notify listener that dragging starts
                mBarChangeListener.onProgressBefore();
            }

            refresh();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE)
        // 拖动分割点更改剪切点
        {
            // Moves clamp the thumb's centre to its travel range. A press that missed the thumb
            // changes nothing but still redraws.
            if (mFlag == CLICK_ON_SPLIT) {
                if (event.getX() < 0 || event.getX() <= mThumbWidth / 2) {
                    mOffsetLeft = mThumbWidth / 2;
                } else if (event.getX() >= mViewWidth - mThumbWidth / 2) {
                    mOffsetLeft = (mThumbWidth / 2) + mDistance;
                } else {
                    mOffsetLeft = formatDouble(event.getX());
                }
            }

            refresh();
        } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                && mBarChangeListener != null) {
            //notify listener that dragging ends
            mBarChangeListener.onProgressAfter();
        }

        // Returning true for every event keeps this view receiving the rest of the gesture,
        // including the moves and the final up.
        return true;
    }

    public int getAreaFlag(MotionEvent event) {
        int ret = CLICK_INVALID;
        int downTop = mTextAreaHeight;
        int downBottom = mThumbHeight + mTextAreaHeight;

        // The hit zone is a box from the bottom of the text strip down one thumb height, as wide
        // as the thumb and centred on mOffsetLeft.
        if (event.getY() >= downTop && event.getY() <= downBottom) {

            // 点下了分割区域
            if (event.getX() >= mOffsetLeft - mThumbWidth / 2
                    && event.getX() <= (mOffsetLeft + mThumbWidth / 2)) {
                ret = CLICK_ON_SPLIT;
            }
        }

        return ret;
    }

    /**
     * 设置最大值
     *
     * @param max the maximum value of seekbar
     */
    public void setMax(int max) {
        this.mMaxProgress = max;
        refresh();
    }

    /**
     * Uses invalidate rather than postInvalidate, so callers must be on the UI thread.
     */
    private void refresh() {
        invalidate();
    }

    /**
     * 设置当前的位置
     *
     * @param splitPosition the position to set
     */
    public void setSplitProgress(double splitPosition ) {
        mSplitProgress = splitPosition;
        // Uses mDistance from the last measure. Before the first measure mDistance is 0, so the
        // thumb sits at mThumbWidth/2 until onMeasure recomputes the position from mSplitProgress.
        mOffsetLeft = formatDouble(splitPosition/mMaxProgress*mDistance) + mThumbWidth/2;
        refresh();
    }


    /**
     * 定义seekbar监听器
     *
     */
    public interface OnSeekBarChangeListener {
        void onProgressChanged(SplitBarPressure seekBar, int progress);


        void onProgressBefore();

        void onProgressAfter();
    }


    /**
     * 设置监听器
     *
     * @param mListener the listener to notify
     */
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener mListener) {
        mBarChangeListener = mListener;
    }

    /**
     * 把double四舍五入为int，NaN或无穷时返回0
     *
     * @param pDouble the value to round
     * @return the rounded value
     */
    private int formatInt(double pDouble) {
        int i = 0;
        if (Double.isNaN(pDouble) || Double.isInfinite(pDouble)) {
        } else {
            BigDecimal bd1 = new BigDecimal(pDouble);
            // ROUND_HALF_UP rounds halves away from zero, so 2.5 becomes 3 and -2.5 becomes -3.
            bd1 = bd1.setScale(0, BigDecimal.ROUND_HALF_UP);
            i = bd1.intValue();
        }
        return i;
    }

    /**
     * Rounds to two decimal places the same way, returning 0 for NaN or infinite input; for
     * example, 12.3456 becomes 12.35.
     */
    public static double formatDouble(double pDouble) {
        double d = 0;
        if (Double.isNaN(pDouble) || Double.isInfinite(pDouble)) {
        } else {
            BigDecimal bd1 = new BigDecimal(pDouble);
            bd1 = bd1.setScale(2, BigDecimal.ROUND_HALF_UP);
            d = bd1.doubleValue();
        }
        return d;
    }
}
