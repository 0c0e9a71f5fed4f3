/*
 * Draws a horizontal strip of square thumbnails, padded on each side by half the screen width, and
 * overlays tinted time periods stored as fractions of the tiles' combined width. setThumbs must
 * run after layout has given the view a height: it sizes the tiles and indicators from
 * getHeight(), builds the strip bitmap on a background thread and posts it back as the image. In
 * PeriodModify mode, setPeriod places two draggable indicators at a period's start and end.
 * Dragging them changes that PeriodModel object directly and notifies the listener. The parent
 * must be an ObservableHorizontalScrollView, because touch handling sets its giveUpControl flag.
 */
package com.zalnera.editeruisdk.activity.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.view.horizontalscrollview.ObservableHorizontalScrollView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>
 * Description: 缩略图拼接的进度条,可显示和修改时间段
 * </p>
 */
public class ThumbsSeekBar extends ImageView {

    /**
     * setThumbs moves the view out of NotInit into ShowAllPeriods. Only PeriodModify enables
     * indicator drawing and dragging.
     */
    public enum Mode {
        NotInit,   //没有初始化
        PeriodModify,  //时间段修改
        PeriodScroll,
        ShowAllPeriods  // 显示全部时间段
    }

    /**
     * Both values are fractions of mBitmapTotalWidth. A period is drawn only when start is less
     * than end.
     */
    public static class PeriodModel {
        public float startPercentage;   //时间比例
        public float endPercentage;  //时间比例
    }

    /**
     * Called during a drag with the value after it has been clamped.
     */
    public interface PeriodChangeListener {
        void onLeftIndicatorChanged(float startPercentage);

        void onRightIndicatorChanged(float endPercentage);
    }

    private ArrayList<PeriodModel> mPeriods = new ArrayList<>();
    /**
     * Half the screen width in pixels, used as the strip's left padding and added to every x
     * position, so fraction 0 maps to x equal to this value; for example 540 on a 1080-pixel-wide
     * screen.
     */
    private int mScrollInitOffset;
    /**
     * Set in setThumbs to two thirds of the view height; a height of 150 gives tiles of 100.
     */
    private int mImageWH;  //图片的边长
    private Paint mPeriodPaint;
    private Bitmap mLeftIndicator;  //左滑块
    private Bitmap mRightIndicator; //右滑块
    /**
     * Indicator width scaled to the full view height with the bitmap's aspect ratio kept.
     */
    private float mIndicatorScaledWidth;
    /**
     * X of the previous touch event; each move applies only the difference from it.
     */
    private float lastX;
    /**
     * Source rect covering the whole left indicator bitmap; onDraw also uses it as the source rect
     * for the right indicator.
     */
    private Rect mIndicatorRect = new Rect();
    private RectF mLeftIndicatorRect = new RectF();
    private RectF mRightIndicatorRect = new RectF();
    private RectF mPeriodRectF = new RectF();
    private int mBitmapTotalWidth;
    private Mode mMode = Mode.NotInit;
    private PeriodChangeListener mChangeListener;

    /**
     * The same object that was passed to setPeriod, so drags change the caller's model in place.
     */
    private PeriodModel mModifyPeriodModel; // 修改时间段

    /**
     * At most one of these two flags is true. ACTION_DOWN sets them and ACTION_UP or ACTION_CANCEL
     * clears them.
     */
    private boolean isLeftIndicatorSelected;
    private boolean isRightIndicatorSelected;

    public ThumbsSeekBar(Context context) {
        super(context);
        init(context);
    }

    public ThumbsSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ThumbsSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mScrollInitOffset = getResources().getDisplayMetrics().widthPixels / 2;
        mPeriodPaint = new Paint();
        Context applicationContext = context.getApplicationContext();
        Resources resources = applicationContext.getResources();
        mLeftIndicator = BitmapFactory.decodeResource(resources, R.drawable.seekbar_normal);
        mRightIndicator = BitmapFactory.decodeResource(resources, R.drawable.seekbar_press);
        mIndicatorRect.left = 0;
        mIndicatorRect.top = 0;
        mIndicatorRect.right = mLeftIndicator.getWidth();
        mIndicatorRect.bottom = mLeftIndicator.getHeight();
    }

    public void setThumbs(final ArrayList<String> thumbs) {
        // Example: height 150 and an indicator bitmap of 40x120 give a 100-pixel tile and a scaled
        // indicator width of 150*40/120 = 50.
        mImageWH = getHeight() * 2 / 3;
        mIndicatorScaledWidth = (float) (getHeight() * 1.0 * mLeftIndicator.getWidth() / mLeftIndicator.getHeight());
        // The tops stay 0, so the indicators span the full height. The horizontal bounds here are
        // provisional until setPeriod centres them on a period's edges.
        mLeftIndicatorRect.bottom = getHeight();
        mLeftIndicatorRect.left = 0;
        mLeftIndicatorRect.right = mIndicatorScaledWidth;

        mRightIndicatorRect.bottom = getHeight();
        mRightIndicatorRect.left = 0;
        mRightIndicatorRect.right = mIndicatorScaledWidth;
        // Counts only the tile widths, not the padding. All percentages are fractions of this
        // width, and it is set here for the whole strip before the tiles are drawn.
        mBitmapTotalWidth = mImageWH * thumbs.size();
        final int color = ContextCompat.getColor(getContext(), R.color.color_FF1A1825);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Example: 10 thumbnails of 100 pixels with a 540 offset give a 2080x100 bitmap.
                // RGB_565 has no alpha, so the background colour fills everything not covered by a
                // tile.
                Bitmap stripBitmap = Bitmap.createBitmap(mImageWH * thumbs.size() + mScrollInitOffset * 2, mImageWH, Bitmap.Config.RGB_565);
                Paint paint = new Paint();
                Canvas canvas = new Canvas(stripBitmap);
                canvas.drawColor(color);
                // srcRect is reset to each bitmap's full size, so every thumbnail is scaled into a
                // square tile whatever its aspect ratio.
                Rect srcRect = new Rect(0, 0, 0, 0);
                Rect destRect = new Rect(mScrollInitOffset, 0, mScrollInitOffset + mImageWH, mImageWH);
                for (String file : thumbs) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file);
                    // A missing or undecodable thumbnail leaves its tile in the background colour.
                    if (bitmap != null) {
                        srcRect.right = bitmap.getWidth();
                        srcRect.bottom = bitmap.getHeight();
                        canvas.drawBitmap(bitmap, srcRect, destRect, paint);
                        bitmap.recycle();
                    }
                    // The tile advances even when decoding failed, so each tile keeps the position
                    // the percentages assume.
                    destRect.left += mImageWH;
                    destRect.right += mImageWH;
                }
                // setImageBitmap must run on the UI thread, so the finished strip is posted back
                // to it.
                post(new Runnable() {
                    @Override
                    public void run() {
                        ThumbsSeekBar.this.setImageBitmap(stripBitmap);
                    }
                });
            }
        }).start();
        // A mode set earlier through setMode is kept.
        if (mMode == Mode.NotInit) {
            mMode = Mode.ShowAllPeriods;
        }
        requestLayout();
    }

    public void setMode(Mode mode) {
        mMode = mode;
        requestLayout();
    }
    public int getItemWidth(){
        return mImageWH;
    }

    public int getTotalWidth() {
        // Returns 1 instead of 0 before setThumbs, so callers dividing by it do not divide by
        // zero.
        return mBitmapTotalWidth == 0 ? 1 : mBitmapTotalWidth;
    }

    /**
     * Replaces the whole list. It does not touch the modify model or the indicator positions.
     */
    public void setPeriods(Collection<PeriodModel> coll) {
        mPeriods.clear();
        mPeriods.addAll(coll);
        invalidate();
    }

    public void setPeriod(PeriodModel model) {
        // PeriodModel does not override equals, so this is a reference check. A new model replaces
        // every stored period, while a model already in the list leaves the others in place.
        if (!mPeriods.contains(model)) {
            mPeriods.clear();
            mPeriods.add(model);
        }
        // The mode must already be PeriodModify when this is called, because setMode does not
        // reposition the indicators. In any other mode the modify model is cleared and no
        // indicators are drawn.
        if (mMode == Mode.PeriodModify) {
            mModifyPeriodModel = model;
            // Centres the indicator on the period edge. With offset 540, total 1000, start 0.2 and
            // width 50: left = 540 + 200 - 25 = 715.
            mLeftIndicatorRect.left = mScrollInitOffset + mBitmapTotalWidth * mModifyPeriodModel.startPercentage - mIndicatorScaledWidth / 2;
            mLeftIndicatorRect.right = mLeftIndicatorRect.left + mIndicatorScaledWidth;
            mRightIndicatorRect.left = mScrollInitOffset + mBitmapTotalWidth * mModifyPeriodModel.endPercentage - mIndicatorScaledWidth / 2;
            mRightIndicatorRect.right = mRightIndicatorRect.left + mIndicatorScaledWidth;
        } else {
            mModifyPeriodModel = null;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        boolean handlerTouch = true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX(0);
                if (mMode == Mode.PeriodModify) {
                    // The right indicator is tested first, so where the enlarged hit areas overlap
                    // the right one wins.
                    if (isInButton(event, mRightIndicatorRect, true)) {
                        isRightIndicatorSelected = true;
                        isLeftIndicatorSelected = false;
                    } else if (isInButton(event, mLeftIndicatorRect, true)) {
                        isLeftIndicatorSelected = true;
                        isRightIndicatorSelected = false;
                    } else {
                        handlerTouch = false;
                    }
                } else {handlerTouch = false;}
                // giveUpControl is true only when the touch starts on an indicator. Otherwise the
                // scroll view keeps control and this view returns false.
                ObservableHorizontalScrollView parent = ((ObservableHorizontalScrollView)getParent());
                parent.giveUpControl = handlerTouch;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isLeftIndicatorSelected = false;
                isRightIndicatorSelected = false;
                invalidate();
                ((ObservableHorizontalScrollView)getParent()).giveUpControl = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves change nothing unless ACTION_DOWN selected an indicator.
                if (isLeftIndicatorSelected || isRightIndicatorSelected) {
                    float x = event.getX();
                    float offset = x - lastX;
                    if (isLeftIndicatorSelected) {
                        mLeftIndicatorRect.left += offset;
                        mLeftIndicatorRect.right += offset;
                        // Converts the pixel delta to a fraction; dragging 30 pixels with a total
                        // of 1000 adds 0.03.
                        mModifyPeriodModel.startPercentage += offset / mBitmapTotalWidth;

                        // Keeps start 20 pixels before end. With end 0.5 and total 1000, start
                        // becomes 0.48 and the left indicator sits 20 pixels left of the right
                        // one.
                        if (mModifyPeriodModel.startPercentage >= mModifyPeriodModel.endPercentage) {
                            mModifyPeriodModel.startPercentage = mModifyPeriodModel.endPercentage - 20f / mBitmapTotalWidth;
                            mLeftIndicatorRect.left = mRightIndicatorRect.left - 20f;
                            mLeftIndicatorRect.right = mLeftIndicatorRect.left + mIndicatorScaledWidth;
                        } else if (mModifyPeriodModel.startPercentage < 0) {
                            mModifyPeriodModel.startPercentage = 0;
                            mLeftIndicatorRect.left = mScrollInitOffset - mIndicatorScaledWidth / 2;
                            mLeftIndicatorRect.right = mLeftIndicatorRect.left + mIndicatorScaledWidth;
                        }

                        if (mChangeListener != null) {
                            mChangeListener.onLeftIndicatorChanged(mModifyPeriodModel.startPercentage);
                        }
                    } else {
                        mRightIndicatorRect.left += offset;
                        mRightIndicatorRect.right += offset;
                        mModifyPeriodModel.endPercentage += offset / mBitmapTotalWidth;

                        // Mirrors the left-side rule and keeps end 20 pixels after start.
                        if (mModifyPeriodModel.endPercentage <= mModifyPeriodModel.startPercentage) {
                            mModifyPeriodModel.endPercentage = mModifyPeriodModel.startPercentage + 20f / mBitmapTotalWidth;
                            mRightIndicatorRect.left = mLeftIndicatorRect.left + 20f;
                            mRightIndicatorRect.right = mRightIndicatorRect.left + mIndicatorScaledWidth;
                        } else if (mModifyPeriodModel.endPercentage > 1) {
                            mModifyPeriodModel.endPercentage = 1;
                            mRightIndicatorRect.left = mScrollInitOffset + mBitmapTotalWidth - mIndicatorScaledWidth / 2;
                            mRightIndicatorRect.right = mRightIndicatorRect.left + mIndicatorScaledWidth;
                        }

                        if (mChangeListener != null) {
                            mChangeListener.onRightIndicatorChanged(mModifyPeriodModel.endPercentage);
                        }
                    }
                    // lastX is updated only after the delta has been applied, so the next move is
                    // measured from this point even when clamping snapped the indicator.
                    lastX = x;
                    invalidate();
                }
                break;
        }
        return handlerTouch;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //画滑块后面的提示,时间段
        mPeriodPaint.setColor(ContextCompat.getColor(getContext(), R.color.color_7FF65F0C));
        // The period rectangles keep a top of 0, so they cover the thumbnail height from the top.
        mPeriodRectF.bottom = mImageWH;
        for (PeriodModel periodModel : mPeriods) {
            // Empty and inverted periods are skipped.
            if (periodModel.startPercentage >= periodModel.endPercentage) {
                continue;
            }
            mPeriodRectF.left = mScrollInitOffset + mBitmapTotalWidth * periodModel.startPercentage;
            mPeriodRectF.right = mScrollInitOffset + mBitmapTotalWidth * periodModel.endPercentage;
            canvas.drawRect(mPeriodRectF, mPeriodPaint);
        }

        mPeriodPaint.setColor(Color.BLACK);
        // Indicators are drawn after the periods so they appear on top of them.
        if (mMode == Mode.PeriodModify && mModifyPeriodModel != null) {//mode是时间段修改并且mModify不空
            //画时间段修改滑块,时间段
            canvas.drawBitmap(mLeftIndicator, mIndicatorRect, mLeftIndicatorRect, mPeriodPaint);
            canvas.drawBitmap(mRightIndicator, mIndicatorRect, mRightIndicatorRect, mPeriodPaint);
        }
    }

    /**
     * When delta is true the hit area grows by 20 pixels on every side. An indicator spanning x
     * 715 to 765 accepts touches from 695 to 785.
     */
    private boolean isInButton(MotionEvent event, RectF rect, boolean delta) {
        boolean isInButton = false;
        int margin = delta ? 20 : 0;//判断范围向四周各扩展20像素
        float minX = rect.left - margin;
        float maxX = rect.right + margin;
        float minY = rect.top - margin;
        float maxY = rect.bottom + margin;
        if (event.getX(0) >= minX && event.getX(0) <= maxX && event.getY(0) >= minY && event.getY(0) <= maxY) {
            isInButton = true;
        }
        return isInButton;
    }

    /**
     * Pass null to stop notifications. The move handler checks for null before each call.
     */
    public void setChangeListener(PeriodChangeListener changeListener) {
        mChangeListener = changeListener;
    }
}
