/*
 * Draws a two-thumb range selector over an audio duration, with a time label above each thumb, a
 * coloured span between the thumbs and a marker at the current audio position. Values are
 * milliseconds from 0 to mMaxProgress. Thumb positions are pixel offsets of the thumb centres
 * along a track mDistance long that starts at mHorPadding plus half a thumb. onMeasure and the
 * setters turn values into offsets, while touch handling moves the offsets directly. onDraw turns
 * the offsets back into rounded values, stores them and reports changes to
 * OnSeekBarChangeListener. A finger lift reports which thumb lies under the lift point.
 */
package com.zalnera.editeruisdk.activity.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.utils.ConstInfo;

import java.math.BigDecimal;

public class AudioSeekBarPressure extends View {

    final static int MAX_PIC_COUNT = 7;// 缩略图最大数量
    private static final String TAG = "SeekBarPressure";
    private static final int CLICK_INVAILD = 0; // 点击在游标的区域外
    private static final int CLICK_ON_LEFT = 1; // 点击在左游标
    private static final int CLICK_ON_RIGHT = 2;// 点击在右游标
    private static final int[] STATE_NORMAL = {};
    private static final int[] STATE_PRESSED = {
            android.R.attr.state_pressed, android.R.attr.state_window_focused
    };
    private Drawable mThumbLeft;// 左游标图片
    private Drawable mThumbRight;// 右游标图片
    private int mThumbHeight;
    private int mThumbWidth;
    /**
     * Pixel x of the left thumb's centre. mOffsetRight is the same for the right thumb; both
     * convert to and from mProgressLeft and mProgressRight.
     */
    private double mOffsetLeft = 0;
    private double mOffsetRight = 0;
    private int mDistance = 0;// 两个游标在水平方向上的距离范围
    private int mTextHeight = 30;
    private int mFlag = CLICK_INVAILD;// 游标区域标识

    /**
     * Measured in milliseconds; it stays 0 until setMaxSelect is called, which makes every drag
     * clamp the range to zero width.
     */
    private double mMaxSelect = 0;// 最大选择范围
    /**
     * Defaults are 16 s and 80 s of a 300 s maximum, all in milliseconds, until the setters or
     * onDraw replace them.
     */
    private double mProgressLeft = 16000;// 最左边游标的值
    private double mProgressRight = 80 * 1000;// 最右边游标的值
    private double mMaxProgress = 300000;
    private boolean isEdit = false;
    Paint mTextPaint = new Paint();
    Paint mBgPaint = new Paint();
    Paint mUnSelectBgPaint = new Paint();
    Paint mSelectPaint = new Paint();
    Paint mAudioPosPaint = new Paint();
    RectF mViewRect = new RectF();
    int mViewWidth;
    int mViewHeight;
    int mVerPadding = 60;// 垂直padding
    int mHorPadding = 60;// 水平padding
    int mTextThumbPadding = 40;// 文本和游标的间距
    private Context mContext;

    int mProgressbarHeight = 16;// 进度条高度
    int mProgressbarPadding = 40;// 进度条下边距
    int mAudioPosbarHeight = 20;

    /**
     * 监听拖动变化
     */
    private OnSeekBarChangeListener mBarChangeListener;

    public AudioSeekBarPressure(Context context) {
        this(context, null);
    }

    public AudioSeekBarPressure(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioSeekBarPressure(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init();
    }

    /**
     * 初始化资源
     */
    private void init() {
        Resources res = getResources();
        // Both thumbs use the same drawable. The right one starts in the pressed state, and
        // ACTION_UP resets both to normal.
        mThumbLeft = res.getDrawable(R.drawable.audio_seekbar_bg);// 左游标资源
        mThumbRight = res.getDrawable(R.drawable.audio_seekbar_bg);// 右游标资源
        mThumbLeft.setState(STATE_NORMAL);
        mThumbRight.setState(STATE_PRESSED);
        // The drawable's intrinsic size sets the hit areas, the track inset and, through
        // onMeasure, the track length.
        mThumbWidth = mThumbLeft.getIntrinsicWidth();
        mThumbHeight = mThumbLeft.getIntrinsicHeight();
        // 默认的文本画笔
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(ConstInfo.dip2px(mContext, 14));

        // bg paint
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(res.getColor(R.color.color_FF1A1825));
        mBgPaint.setStyle(Paint.Style.FILL);

        // down paint
        mUnSelectBgPaint.setAntiAlias(true);
        mUnSelectBgPaint.setColor(res.getColor(R.color.color_FF36353D));
        mUnSelectBgPaint.setStyle(Paint.Style.FILL);

        // 抠色区域
        mSelectPaint.setAntiAlias(true);
        mSelectPaint.setColor(res.getColor(R.color.color_FFF65F0C));
        mSelectPaint.setStyle(Paint.Style.FILL);

        // 声音位置指示
        mAudioPosPaint.setAntiAlias(true);
        mAudioPosPaint.setColor(res.getColor(R.color.color_FFB3B5B7));
        mAudioPosPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * @see android.view.View#measure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);

        // The track length is the view width minus both paddings and one thumb width, so each
        // thumb centre stays half a thumb inside the padding. Example: width 1080, thumb 40 and
        // padding 60 give 1080 - 40 - 120 = 920.
        mDistance = w - mThumbWidth - mHorPadding * 2;// 两点之间总距离
        // Value to offset, continuing the example: 16000 of 300000 ms on a 920 px track is 49.07
        // px, and adding 20 + 60 gives 129.07. Integer division halves the thumb width.
        mOffsetLeft = formatDouble(mProgressLeft / mMaxProgress * mDistance) + mThumbWidth / 2
                + mHorPadding;
        mOffsetRight = formatDouble(mProgressRight / mMaxProgress * mDistance) + mThumbWidth / 2
                + mHorPadding;

        // 界面宽高
        mViewWidth = w;
        // Only the width spec is read; the height is built from the label, the thumb and the
        // paddings, whatever the parent allows.
        mViewHeight = mTextHeight + mThumbHeight + mVerPadding * 2 + mTextThumbPadding;
        // view rect
        mViewRect = new RectF(0, 0, mViewWidth, mViewHeight);

        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    /**
     * Current audio position in milliseconds, drawn as a marker on the track.
     */
    private double mProgressAudio = 16000;

    public void setAudioProgress(double progress) {
        this.mProgressAudio = progress;
        Log.d("setAudioProgress", "setAudioProgress progress=" + progress);
        refresh();
    }

    /**
     * 设置最大值
     *
     * @param msecond
     */
    public void setMax(int msecond) {
        // Offsets are not recomputed here. The next onDraw reads the old offsets against the new
        // maximum and commits rescaled values, while setProgressLeft and setProgressRight place
        // the thumbs on the new scale.
        this.mMaxProgress = msecond;
        refresh();
    }

    /**
     * 设置最大选择范围
     *
     * @param count
     */
    public void setMaxSelect(int count) {
        this.mMaxSelect = count;
        refresh();
    }

    // 为文本框画出文字在中间
    private void drawText(Canvas canvas, Rect rect, String text) {
        Paint.FontMetrics font = mTextPaint.getFontMetrics();
        float topY = font.top;
        float bottomY = font.bottom;
        // Centres the glyphs vertically: top is negative and bottom positive, so for example top
        // -30 and bottom 8 in a rect centred at 75 give a baseline of 75 + 15 - 4 = 86.
        int baseLineY = (int) (rect.centerY() - topY / 2 - bottomY / 2);
        canvas.drawText(text, rect.centerX(), baseLineY, mTextPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(mViewRect, mBgPaint);

        // Draw the text.
        int progressLeft = formatInt((mOffsetLeft - mThumbWidth / 2 - mHorPadding) * mMaxProgress / mDistance);
        // This and progressLeft above invert the onMeasure mapping and round half up. Continuing
        // the example, 129.07 px gives (129.07 - 80) * 300000 / 920 = 16001.09, so 16001 is shown
        // and stored rather than 16000.
        int progressRight = formatInt((mOffsetRight - mThumbWidth / 2 - mHorPadding) * mMaxProgress / mDistance);
        // Clamped so the right label and its stored value never exceed mMaxProgress.
        if (progressRight > mMaxProgress) {
            progressRight = (int) mMaxProgress;
        }
        drawText(canvas, new Rect((int) mOffsetLeft - mThumbWidth / 2, mVerPadding,
                (int) mOffsetLeft + mThumbWidth / 2, mVerPadding + mTextHeight),
                formatText(progressLeft));
        drawText(canvas, new Rect((int) mOffsetRight - mThumbWidth / 2, mVerPadding,
                (int) mOffsetRight + mThumbWidth / 2, mVerPadding + mTextHeight),
                formatText(progressRight));

        // Draw the progressbar
        int progressLeftDraw = mHorPadding + mThumbWidth / 2;// 进度条左边
        // The unselected track spans every allowed thumb-centre position, from the first possible
        // offset to the last.
        int progressRightDraw = mViewWidth - mHorPadding - mThumbWidth / 2;
        int progressTop = mVerPadding + mTextHeight + mTextThumbPadding + mProgressbarPadding;
        int progressBottom = progressTop + mProgressbarHeight;

        canvas.drawRect(new RectF(progressLeftDraw, progressTop, progressRightDraw, progressBottom),
                mUnSelectBgPaint);
        // 抠色区域
        canvas.drawRect(
                new RectF((int) mOffsetLeft, progressTop, (int) mOffsetRight, progressBottom),
                mSelectPaint);
        // The marker uses the same value-to-pixel mapping as the thumbs, shifted 10 px right. It
        // is 10 px wide and extends 6 px beyond the track at the top and bottom.
        double audioBarLetf = formatDouble(mProgressAudio / mMaxProgress * mDistance) + mHorPadding
                + mThumbWidth / 2 + 10;
        // 画声音指示
        canvas.drawRect(new RectF((int) audioBarLetf, progressTop - 6, (int) audioBarLetf + 10,
                progressBottom + 6), mAudioPosPaint);

        // Draw the thumbs.
        int thumbTopBound = mVerPadding + mTextHeight + mTextThumbPadding;// 游标距离上边的距离

        mThumbLeft.setBounds((int) (mOffsetLeft - mThumbWidth / 2), thumbTopBound,
                (int) (mOffsetLeft + mThumbWidth / 2), mThumbHeight + thumbTopBound);
        mThumbLeft.draw(canvas);

        mThumbRight.setBounds((int) (mOffsetRight - mThumbWidth / 2), thumbTopBound,
                (int) (mOffsetRight + mThumbWidth / 2), mThumbHeight + thumbTopBound);
        mThumbRight.draw(canvas);

        // Drawing is where the thumb values are committed, with or without a listener: the
        // listener fires only when the rounded values differ from the stored ones, and they are
        // stored before the call.
        if (progressLeft != mProgressLeft || progressRight != mProgressRight) {
            mProgressLeft = progressLeft;
            mProgressRight = progressRight;
            if (mBarChangeListener != null) {
                mBarChangeListener.onProgressChanged(this, progressLeft, progressRight);
            }
        }
    }

    /**
     * 格式化时间
     *
     * @param progress
     */
    String formatText(int progress) {
        // Integer division drops the sub-second part, so for example 16999 ms is formatted as 16
        // seconds.
        return ConstInfo.progress2TimeString(progress / 1000, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // On ACTION_DOWN, a hit test against the current offsets picks the thumb that later
            // moves will drag. A touch anywhere else leaves mFlag invalid, so those moves change
            // nothing.
            mFlag = getAreaFlag(event);
            if (mFlag == CLICK_ON_LEFT) {
                mThumbLeft.setState(STATE_PRESSED);
            } else if (mFlag == CLICK_ON_RIGHT) {
                mThumbRight.setState(STATE_PRESSED);
            }
            refresh();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mFlag == CLICK_ON_LEFT) {
                // At or left of the track start, the left thumb snaps to the start.
                if (event.getX() < 0 || event.getX() <= mThumbWidth / 2 + mHorPadding) {
                    this.mOffsetLeft = mThumbWidth / 2 + mHorPadding;
                } else if (event.getX() >= mViewWidth - mThumbWidth / 2 - mHorPadding) {
                    // Past the track end, the left thumb snaps to the end and carries the right
                    // thumb with it.
                    this.mOffsetLeft = mThumbWidth / 2 + mDistance + mHorPadding;
                    this.mOffsetRight = mOffsetLeft;
                } else {
                    this.mOffsetLeft = formatDouble(event.getX());
                    int progressLeft = formatInt((mOffsetLeft - mThumbWidth / 2 - mHorPadding)
                            * mMaxProgress / mDistance);
                    // When the range would exceed mMaxSelect, the left thumb stops mMaxSelect
                    // before the right thumb's value; onDraw then commits it. With mMaxSelect at
                    // 0 any positive range takes this path.
                    if ((mProgressRight - progressLeft) > mMaxSelect) {
                        mOffsetLeft = formatDouble((mProgressRight - mMaxSelect) / mMaxProgress * mDistance)
                                + mThumbWidth / 2 + mHorPadding;
                    }
                    // If the left thumb has reached or passed the right one, the right thumb jumps
                    // to it, but never beyond the track end.
                    if (mOffsetRight - mOffsetLeft <= 0) {
                        mOffsetRight = mOffsetLeft > mDistance + mThumbWidth / 2 + mHorPadding ? mDistance
                                + mThumbWidth / 2 + mHorPadding : mOffsetLeft;
                    }
                }
            } else if (mFlag == CLICK_ON_RIGHT) {
                // Before the track start, both thumbs snap to the start.
                if (event.getX() < mThumbWidth / 2 + mHorPadding) {
                    this.mOffsetRight = mThumbWidth / 2 + mHorPadding;
                    this.mOffsetLeft = mThumbWidth / 2 + mHorPadding;
                } else if (event.getX() > mViewWidth - mThumbWidth / 2 - mHorPadding) {
                    // Past the track end, only the right thumb moves, snapping to the end.
                    this.mOffsetRight = mThumbWidth / 2 + mDistance + mHorPadding;
                } else {
                    this.mOffsetRight = formatDouble(event.getX());
                    int progressRight = formatInt((mOffsetRight - mThumbWidth / 2 - mHorPadding)
                            * mMaxProgress / mDistance);
                    // Mirror of the left-thumb case: the right thumb stops mMaxSelect after the
                    // left value.
                    if ((progressRight - mProgressLeft) > mMaxSelect) {
                        mOffsetRight = formatDouble((mProgressLeft + mMaxSelect) / mMaxProgress * mDistance)
                                + mThumbWidth / 2 + mHorPadding;
                    }
                    // Mirror of the left-thumb case: the left thumb is pulled down to the right
                    // one, but never before the track start.
                    if (mOffsetRight - mOffsetLeft <= 0) {
                        mOffsetLeft = mOffsetRight < mThumbWidth / 2 + mHorPadding ? mThumbWidth / 2
                                + mHorPadding : mOffsetRight;
                    }
                }
            }
            // Values are not stored here; the redraw this requests converts the new offsets and
            // commits them in onDraw.
            refresh();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // On lift both thumbs return to normal. isRightTouch comes from the thumb under the
            // lift point, not the one grabbed, so a lift outside both thumbs reports false.
            mThumbLeft.setState(STATE_NORMAL);
            mThumbRight.setState(STATE_NORMAL);
            mFlag = getAreaFlag(event);
            if (mBarChangeListener != null) {
                mBarChangeListener.onProgressAfter(mFlag == CLICK_ON_RIGHT);
            }
        }
        return true;
    }

    public int getAreaFlag(MotionEvent event) {
        // The hit area is the thumb's drawn band: from the thumb top to its bottom, and half a
        // thumb either side of each centre. Where the two thumbs overlap the left one wins,
        // because it is tested first.
        int top = mTextHeight + mVerPadding + mTextThumbPadding;
        int bottom = mThumbHeight + top;
        if (event.getY() >= top && event.getY() <= bottom) {
            if (event.getX() >= (mOffsetLeft - mThumbWidth / 2)
                    && event.getX() <= (mOffsetLeft + mThumbWidth / 2)) {
                return CLICK_ON_LEFT;
            } else if (event.getX() >= (mOffsetRight - mThumbWidth / 2)
                    && event.getX() <= (mOffsetRight + mThumbWidth / 2)) {
                return CLICK_ON_RIGHT;
            }
        }
        return CLICK_INVAILD;
    }

    private void refresh() {
        invalidate();
    }

    public void setProgressLeft(double progressLow) {
        // Stores the value in milliseconds and recomputes the offset with the onMeasure mapping.
        // Before the first measure mDistance is 0, so the offset is only padding plus half a
        // thumb; onMeasure later recomputes it from the stored value.
        mProgressLeft = progressLow;
        mOffsetLeft = formatDouble(progressLow / mMaxProgress * (mDistance)) + mThumbWidth / 2
                + mHorPadding;
        refresh();
    }

    public void setProgressRight(double progressHigh) {
        mProgressRight = progressHigh;
        mOffsetRight = formatDouble(progressHigh / mMaxProgress * (mDistance)) + mThumbWidth / 2
                + mHorPadding;
        refresh();
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener mListener) {
        this.mBarChangeListener = mListener;
    }

    private int formatInt(double value) {
        // NaN and infinity, for example from a zero mDistance or mMaxProgress, become 0 instead of
        // reaching BigDecimal, which rejects them.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0;
        }
        BigDecimal bd = new BigDecimal(value);
        return bd.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    }

    /**
     * Rounds half up to two decimals, for example 49.0667 becomes 49.07, with the same NaN and
     * infinity guard as formatInt.
     */
    public static double formatDouble(double pDouble) {
        if (Double.isNaN(pDouble) || Double.isInfinite(pDouble)) {
            return 0;
        }
        BigDecimal bd = new BigDecimal(pDouble);
        return bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 监听接口
     *
     */
    public interface OnSeekBarChangeListener {

        /**
         * 滑动结束后调用的方法
         *
         * @param isRightTouch
         */
        void onProgressAfter(boolean isRightTouch);

        /**
         * @param SeekBarPressure
         * @param progressLow
         * @param progressHigh
         */
        void onProgressChanged(AudioSeekBarPressure SeekBarPressure, int progressLow,
                int progressHigh);

    }
}
