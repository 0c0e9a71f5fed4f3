/*
 * Draws a range selector over a row of thumbnail drawables, with a band for time text on top and
 * two draggable thumbs placed from the left and right progress values. onMeasure takes the
 * thumbnail size and the thumbs' travel distance from the given width. onDraw turns both progress
 * values into pixel positions on every draw. onTouchEvent goes the other way: it turns a dragged
 * thumb's x into progress, keeps the span between the min and max select lengths, and tells the
 * listener. While mMax is 0, every progress maps to the left edge.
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
import android.view.MotionEvent;
import android.view.View;

import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.utils.ConstInfo;

import java.math.BigDecimal;
import java.util.concurrent.CopyOnWriteArrayList;

//双向拖动进度条
// 范围选择进度条
public class VideoSeekBarPressure extends View {
    /**
     * Number of thumbnail slots. onMeasure splits the track width into this many square images,
     * and setImageList pads the list with the default icon up to this count.
     */
    static final int MAX_PIC_COUNT = 7;// 缩略图固定只显示7张，所以宽度固定
    private static final int CLICK_INVALID = 0;
    private static final int CLICK_ON_LEFT = 1;
    private static final int CLICK_ON_RIGHT = 2;
    /**
     * An empty state set clears the pressed look. STATE_PRESSED is applied to a thumb while it is
     * held.
     */
    private static final int[] STATE_NORMAL = {};
    private static final int[] STATE_PRESSED = {android.R.attr.state_pressed, android.R.attr.state_window_focused};
    private static final String TAG = "SeekBarPressure";
    int mViewWidth; // 此View的宽度
    int mViewHeight; // 此View的高度
    /**
     * Offsets are thumb centres in pixels and include the half-thumb shift, so progress 0 sits at
     * mThumbWidth / 2.
     */
    private double mOffsetLeft = 0; // 左滑块的实时位置(中点) / right
    private double mOffsetRight = 0;
    private Drawable mThumbLeft; // drawable不能放在onDraw中
    private Drawable mThumbRight;
    private int mThumbWidth; // 两个游标宽度
    private int mThumbHeight; // 两个游标高度
    private int mDistance = 0; // 两个滑块可移动距离   = mViewWidth - mThumbWidth
    private int mImageWidth;
    private int mImageHeight;
    /**
     * Thumbnails and thumbs start at this y. onDraw writes both time labels at baseline 140,
     * inside this band.
     */
    private int mTextAreaHeight = 160; // 时间文本占用的高度
    private OnSeekBarChangeListener mBarChangeListener;
    /**
     * Set on ACTION_DOWN and read by every later ACTION_MOVE. It is only replaced by the next
     * ACTION_DOWN.
     */
    private int mFlag = 0; // 是否点击进度条，0区域外，1左，2右
    private Context mContext;
    /**
     * Full length in the same units as the progress values. It stays 0 until setMax, and then both
     * mappings give 0.
     */
    private double mMax = 0;
    private double mProgressLeft = 16000;
    private double mProgressRight = 80000; //初始化左右游标的进度
    /**
     * Bounds on the span between right and left progress. They are enforced only while dragging,
     * not by setProgressLeft or setProgressRight.
     */
    private double mMaxSelect = 300000;
    private double mMinSelect = 2000;

    private boolean isEdit = false;

    private CopyOnWriteArrayList<Drawable> mCopyOnWriteImageList; // 缩略图数组
    RectF mViewRect;
    Paint mTextPaint = new Paint();
    Paint mTextRedPaint = new Paint();
    Paint mBgPaint = new Paint();
    Paint mUnSeekBgPaint = new Paint();
    Paint mSeekBoundPaint = new Paint();

    public VideoSeekBarPressure(Context context) {
        this(context, null);
    }

    public VideoSeekBarPressure(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoSeekBarPressure(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mViewRect = new RectF();
        mContext = context;
        mCopyOnWriteImageList = new CopyOnWriteArrayList<>();
        init();
    }

    /**
     * A null or empty list keeps the current images. Otherwise each path becomes a BitmapDrawable
     * and default icons fill the remaining slots: 3 paths give 3 bitmaps and 4 defaults. The
     * copy-on-write list lets onDraw iterate a stable snapshot while the list is replaced.
     */
    public void setImageList(CopyOnWriteArrayList<String> imagelist) {
        if (imagelist == null || imagelist.isEmpty()) {
            return;
        }
        mCopyOnWriteImageList.clear();
        for (String filepath : imagelist) {
            mCopyOnWriteImageList.add(new BitmapDrawable(filepath));
        }
        Resources resources = getResources();
        Drawable defaultdrawable = resources.getDrawable(R.drawable.default_ico);
        int defcount = MAX_PIC_COUNT - mCopyOnWriteImageList.size();
        for (int i = 0; i < defcount; ++i) {
            mCopyOnWriteImageList.add(defaultdrawable);
        }
        refresh();
    }

    // 画笔需要在构造函数里创建，不能放在onDraw
    private void init() {
        Resources resources = getResources();
        Drawable defaultdrawable = resources.getDrawable(R.drawable.default_ico);
        for (int i = 0; i < MAX_PIC_COUNT; ++i) {
            mCopyOnWriteImageList.add(defaultdrawable);
        }

        mThumbLeft = resources.getDrawable(R.drawable.seekbar_bg);
        mThumbRight = resources.getDrawable(R.drawable.seekbar_bg);
        mThumbLeft.setState(STATE_NORMAL); // 设置游标的初始状态下主题
        mThumbRight.setState(STATE_PRESSED); // 设置游标的按下状态下主题
        // Both thumbs use the same resource, so the left thumb's intrinsic size stands for both.
        mThumbWidth = mThumbLeft.getIntrinsicWidth(); // 获取icon尺寸(原始尺寸)
        mThumbHeight = mThumbLeft.getIntrinsicHeight();

        mTextPaint.setAntiAlias(true);// 增加抗锯齿
        mTextPaint.setTextAlign(Paint.Align.CENTER);// 设置文本居中(以x,y为中心)
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(ConstInfo.dip2px(mContext, 14));// 设置字体大小

        mTextRedPaint.setAntiAlias(true);// 增加抗锯齿
        mTextRedPaint.setTextAlign(Paint.Align.CENTER);// 设置文本居中(以x,y为中心)
        mTextRedPaint.setColor(Color.YELLOW);
        mTextRedPaint.setTextSize(ConstInfo.dip2px(mContext, 14));// 设置字体大小

        mBgPaint.setAntiAlias(true);// 增加抗锯齿
        mBgPaint.setColor(resources.getColor(R.color.color_FF36353D));
        mBgPaint.setStyle(Paint.Style.FILL);

        mUnSeekBgPaint.setAntiAlias(true);// 增加抗锯齿
        mUnSeekBgPaint.setColor(resources.getColor(R.color.color_7736353D));
        mUnSeekBgPaint.setStyle(Paint.Style.FILL);

        mSeekBoundPaint.setAntiAlias(true);// 增加抗锯齿
        mSeekBoundPaint.setColor(resources.getColor(R.color.color_FFFFFFFF));
        mSeekBoundPaint.setStyle(Paint.Style.STROKE);
    }

    // Measure用于测量View的宽高
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec size is used whatever the mode, and the height spec is ignored. Example: width
        // 720 with a 40 px thumb gives images of 680 / 7 = 97 px (integer division) and a distance
        // of 680.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        mImageWidth = (widthSize - mThumbWidth) / VideoSeekBarPressure.MAX_PIC_COUNT;
        mImageHeight = mImageWidth;
        mDistance = widthSize - mThumbWidth;
        // Positions depend on mDistance, so they are recomputed once it changes.
        mOffsetLeft = progressToPos(mProgressLeft, true);
        mOffsetRight = progressToPos(mProgressRight, false);
        mViewWidth = widthSize;
        mViewHeight = mTextAreaHeight + mThumbHeight;
        mViewRect = new RectF(0, 0, mViewWidth, mViewHeight);
        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Seekbar's UI
        super.onDraw(canvas);
        canvas.drawRect(mViewRect, mBgPaint);
        // Thumbnails start half a thumb in, so the first one lines up with progress 0. With a 40
        // px thumb and 97 px images, they span 20 to 117, then 117 to 214, and so on.
        int l = mThumbWidth / 2;
        int t = mTextAreaHeight;
        int r;
        int b = mImageHeight + t;
        for (Drawable drawable : mCopyOnWriteImageList) {
            r = l + mImageWidth;
            drawable.setBounds(l, t, r, b);//设置缩略图绘制区域的left,top,right,bottom
            drawable.draw(canvas);
            l = r;
        }
        // Positions are rebuilt from progress on every draw, so a thumb is drawn where its clamped
        // progress puts it, not at the raw finger x from onTouchEvent.
        mOffsetLeft = progressToPos(mProgressLeft, true);
        mOffsetRight = progressToPos(mProgressRight, false);
        // The parts outside the selection are dimmed from the view edges, and the selected part
        // gets only an outline.
        canvas.drawRect(new RectF(0, t, (int) mOffsetLeft, b), mUnSeekBgPaint);//半透明
        canvas.drawRect(new RectF((int) mOffsetRight, t, mViewWidth, b), mUnSeekBgPaint);
        canvas.drawRect(new RectF((int) mOffsetLeft, t, (int) mOffsetRight, b), mSeekBoundPaint);

        // Each thumb is centred on its offset and hangs from the bottom of the text band.
        mThumbLeft.setBounds((int) (mOffsetLeft - mThumbWidth / 2), mTextAreaHeight, (int) (mOffsetLeft + mThumbWidth / 2), mThumbHeight + mTextAreaHeight * 2 / 3);
        mThumbLeft.draw(canvas);
        mThumbRight.setBounds((int) (mOffsetRight - mThumbWidth / 2), mTextAreaHeight, (int) (mOffsetRight + mThumbWidth / 2), mThumbHeight + mTextAreaHeight * 2 / 3);
        mThumbRight.draw(canvas);
        // The alignment set in init is overwritten here: the left time hugs the left edge and the
        // right time is right-aligned to the right edge.
        mTextPaint.setTextAlign(Paint.Align.LEFT);// 设置文本左对齐
        canvas.drawText(formatText(mProgressLeft), 2, 140, mTextPaint);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);// 设置文本右对齐
        canvas.drawText(formatText(mProgressRight), mViewWidth - 2, 140, mTextPaint);
    }

    @Override
    // 继承自父类的onTouchEvent
    public boolean onTouchEvent(MotionEvent event) {
        // Only a press that lands on a thumb starts a drag. Otherwise mFlag stays CLICK_INVALID
        // and moves are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mFlag = getAreaFlag(event);
            if (mFlag == CLICK_ON_LEFT) {
                mThumbLeft.setState(STATE_PRESSED);
            } else if (mFlag == CLICK_ON_RIGHT) {
                mThumbRight.setState(STATE_PRESSED);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mFlag == CLICK_ON_LEFT) {
                // The finger x is clamped to the thumb-centre range and then rounded to two
                // decimals before it becomes progress.
                if (event.getX() <= mThumbWidth / 2) { // 小于游标一半，则限制游标在左侧
                    mOffsetLeft = mThumbWidth / 2;
                } else if (event.getX() >= mViewWidth - mThumbWidth / 2) {
                    mOffsetLeft = mViewWidth - mThumbWidth / 2;//注意有一半hide
                } else {
                    mOffsetLeft = formatDouble(event.getX());
                }
                double progress = posToProgress(mOffsetLeft, true);
                // The max check runs first and the min check second, so the min span wins if both
                // apply. Example: right 80000, min 2000, and a finger giving 79000 leaves a span
                // of 1000, so left becomes 78000.
                if (mProgressRight - progress > mMaxSelect) {
                    progress = mProgressRight - mMaxSelect;
                }
                if (mProgressRight - progress < mMinSelect) {
                    progress = mProgressRight - mMinSelect;
                }
                // The listener fires only on a real change, with both values truncated to int.
                if (progress != mProgressLeft) {
                    mProgressLeft = progress;
                    if (mBarChangeListener != null) {
                        mBarChangeListener.onProgressChanged(this, (int) progress, (int) mProgressRight);
                    }
                }
            } else if (mFlag == CLICK_ON_RIGHT) {
                if (event.getX() < mThumbWidth / 2) { // 小于游标一半，则限制游标在左侧
                    mOffsetRight = mThumbWidth / 2;
                } else if (event.getX() > mViewWidth - mThumbWidth / 2) {
                    mOffsetRight = mViewWidth - mThumbWidth / 2;//注意有一半hide
                } else {
                    mOffsetRight = formatDouble(event.getX());
                }
                double progress = posToProgress(mOffsetRight, false);
                // Mirrors the left thumb, with the span measured from the fixed left progress.
                if (progress - mProgressLeft > mMaxSelect) {
                    progress = mProgressLeft + mMaxSelect;
                }
                if (progress - mProgressLeft < mMinSelect) {
                    progress = mProgressLeft + mMinSelect;
                }
                if (progress != mProgressRight) {
                    mProgressRight = progress;
                    if (mBarChangeListener != null) {
                        mBarChangeListener.onProgressChanged(this, (int) mProgressLeft, (int) progress);
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Both thumbs are reset, and onProgressAfter fires at the end of every gesture, even
            // one that dragged nothing.
            mThumbLeft.setState(STATE_NORMAL);
            mThumbRight.setState(STATE_NORMAL);
            if (mBarChangeListener != null) {
                mBarChangeListener.onProgressAfter();
            }
        }
        // Returning true claims ACTION_DOWN, which is what makes the following ACTION_MOVE events
        // arrive here.
        refresh(); // 重绘
        // true已被处理，或false事件没被处理时可以继续处理
        return true;
    }

    private double progressToPos(double number, boolean left) {
        double pos = 0;
        if (left) {
            // Before measure or setMax, mDistance or mMax is 0, so the division gives NaN or
            // infinity. formatDouble turns that into 0, and the thumb then sits at half the thumb
            // width. Example with mMax 100000, mDistance 680 and thumb width 40: progress 16000
            // gives 108.8 + 20 = 128.8, the inverse of posToProgress.
            pos = formatDouble((number / mMax) * mDistance) + mThumbWidth / 2;
            if (pos < mThumbWidth / 2) { // 小于左侧，限制在左侧
                pos = mThumbWidth / 2;
            }
        } else {
            // The right thumb is shifted half a thumb the same way. With the same numbers,
            // progress 80000 gives 544 + 20 = 564.
            pos = formatDouble((number / mMax) * mDistance) + mThumbWidth / 2;
            if (pos < mThumbWidth / 2) { // 小于左侧，限制在左侧
                pos = mThumbWidth / 2;
            }
            if (pos > mViewWidth - mThumbWidth / 2) {
                pos = pos - mThumbWidth / 2;
            }
        }
        return pos;
    }

    /**
     * Removes the half-thumb shift, divides by mDistance, rounds that ratio to two decimals and
     * scales by mMax. With thumb 40, distance 680 and max 100000, offset 128.8 gives 108.8 / 680 =
     * 0.16, which is 16000. Because the ratio is rounded, progress moves in steps of 1% of mMax.
     */
    private double posToProgress(double offset, boolean left) {
        double progress = 0;
        if (left) {
            if (offset < mThumbWidth / 2) { // 小于左侧，限制在左侧
                offset = mThumbWidth / 2;
            } else {
                offset = offset - mThumbWidth / 2;
            }
            progress = formatDouble(offset / mDistance) * mMax;
        } else {
            if (offset < mThumbWidth / 2) { // 小于左侧，限制在左侧
                offset = mThumbWidth / 2;
            } else {
                offset = offset - mThumbWidth / 2;
            }
            if (offset > mViewWidth - mThumbWidth / 2) { // 超出右侧
                offset = -mThumbWidth / 2;
            }
            progress = formatDouble(offset / mDistance) * mMax;
        }
        return progress;
    }

    /**
     * The fraction is truncated by the long cast before ConstInfo formats the time.
     */
    private String formatText(double number) {
        return ConstInfo.progress2TimeString3((long) number, false, false);
    }

    // 判断点击的区域：0区域外，1左，2右
    public int getAreaFlag(MotionEvent event) {
        // The hit box runs from the bottom of the text band down one thumb height, and one thumb
        // width around each centre. Left is tested first, so a press where the thumbs overlap
        // picks the left thumb. Example: left centre 128.8 with thumb 40 gives x 108.8 to 148.8.
        int top = mTextAreaHeight;
        int bottom = mThumbHeight + mTextAreaHeight;
        if (event.getY() >= top && event.getY() <= bottom) { // 点击在时间Text下方
            if (event.getX() >= mOffsetLeft - mThumbWidth / 2
                    && event.getX() <= mOffsetLeft + mThumbWidth / 2) {
                return CLICK_ON_LEFT;
            }
        }
        if (event.getY() >= top && event.getY() <= bottom) { // 点击在时间Text下方
            if (event.getX() >= mOffsetRight - mThumbWidth / 2
                    && event.getX() <= mOffsetRight + mThumbWidth / 2) {
                return CLICK_ON_RIGHT;
            }
        }
        return CLICK_INVALID;
    }

    /**
     * invalidate only schedules onDraw, which then recomputes both offsets from progress.
     */
    private void refresh() {
        invalidate();
    }

    /**
     * The current span is not re-clamped. The new bound applies from the next drag.
     */
    public void setMaxSelect(int msecond) {
        mMaxSelect = msecond;
        refresh();
    }

    public void setMinSelect(int msecond) {
        mMinSelect = msecond;
        refresh();
    }

    /**
     * Existing progress values keep their numbers and are remapped to pixels on the next draw.
     */
    public void setMax(int msecond) {
        mMax = msecond;
        refresh();
    }

    /**
     * No span or range clamp is applied here. The offset is set now so getAreaFlag has the right
     * hit box before the next draw.
     */
    public void setProgressLeft(double progressLow) {
        mProgressLeft = progressLow;
        mOffsetLeft = progressToPos(progressLow, true);
        refresh();
    }

    public void setProgressRight(double progressHigh) {
        mProgressRight = progressHigh;
        mOffsetRight = progressToPos(progressHigh, false);
        refresh();
    }

    /**
     * Only one listener is kept. Null is allowed, since every call site checks for it.
     */
    public void setOnSeekBarChangeListener(
            OnSeekBarChangeListener mListener) {
        mBarChangeListener = mListener;
    }

    /**
     * NaN or infinite input returns 0, because new BigDecimal(double) throws on those values.
     */
    private int formatInt(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0;
        }

        BigDecimal bd1 = new BigDecimal(value);
        // Rounded half up, so 2.5 becomes 3.
        BigDecimal bd2 = bd1.setScale(0, BigDecimal.ROUND_HALF_UP);// 表示取整，用四舍五入方式
        return bd2.intValue();
    }

    /**
     * Guards the mapping divisions: NaN or infinity from a zero mMax or mDistance becomes 0.
     * Rounding works on the exact binary value of the double, to two decimals, half up.
     */
    public static double formatDouble(double pDouble) {
        if (Double.isNaN(pDouble) || Double.isInfinite(pDouble)) {
            return 0;
        }
        BigDecimal bd1 = new BigDecimal(pDouble);
        BigDecimal bd2 = bd1.setScale(2, BigDecimal.ROUND_HALF_UP);// 表示保留2位小数，默认用四舍五入方式
        return bd2.doubleValue();
    }

    /**
     * onProgressChanged reports both ends during a drag, and onProgressAfter marks the end of the
     * touch gesture.
     */
    public interface OnSeekBarChangeListener {
        void onProgressChanged(VideoSeekBarPressure seekBarPressure, int
                progressLow, int progressHigh);

        void onProgressAfter();
    }
}
