package com.zalnera.editeruisdk.activity.view.subtitles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.zalnera.editersdk.SubtitleInfo;
import com.zalnera.editeruisdk.activity.subtitle.SubtitleViewModel;
import com.zalnera.editeruisdk.utils.ConstInfo;
import com.zalnera.editeruisdk.utils.SubtitleImageLoadManager;

/**
 * One subtitle sticker. It fills the reveal view, shows the subtitle image (rendered by
 * SubtitleImageLoadManager) through its Matrix, and takes only touches that land on the sticker
 * or on one of its handles, so touches elsewhere pass to the views below.
 * <p>
 * Its placement is kept as centre (view px), scale and rotation (degrees). The Matrix maps the
 * image centre to that centre, scaled and rotated about it, and is written back to the model on
 * every change: centerX/centerY, and matrixValues, whose scale is sqrt(v0^2 + v3^2) and whose
 * rotation is -atan2(v1, v0), as the merge reads them.
 * <p>
 * Handles, drawn as circles when selected: top-left deletes and top-right edits (both only with
 * modifyAndDeleteEnabled), bottom-right scales and rotates.
 */
public class StickerImageView extends ImageView {

    public interface OperationListener {
        void onDeleteClick(StickerImageView stickerView);

        void onEdit(StickerImageView stickerView);

        void onSelected(StickerImageView stickerView);

        void onTextEdit(StickerImageView stickerView);
    }

    /**
     * Reacts to touches at all.
     */
    public boolean touchable = true;
    /**
     * Drawn with a frame and the scale handle.
     */
    public boolean selected = false;
    /**
     * Also shows the delete and edit handles while selected.
     */
    public boolean modifyAndDeleteEnabled = false;

    private static final float MIN_SCALE = 0.2f;

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_SCALE_ROTATE = 2;
    private static final int TOUCH_DELETE = 3;
    private static final int TOUCH_EDIT = 4;

    /**
     * Shared state of the subtitle screen. The sticker reports through its OperationListener and
     * reads nothing from it itself.
     */
    private SubtitleViewModel mControllerModel;
    private OperationListener mOperationListener;
    private SubtitleInfo mModel;

    private Matrix mMatrix = new Matrix();
    private Matrix mInverse = new Matrix();
    private float mCenterX;
    private float mCenterY;
    private float mScale = 1f;
    private float mRotation;
    /**
     * The model's placement is known: its own, or the centre once this view has a size. Until
     * then nothing is written back, so an image shown before the first layout can't pin it at 0,0.
     */
    private boolean mPlaced;

    private int mTouchMode = TOUCH_NONE;
    private boolean mIsMoved;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private float mDownScale;
    private float mDownRotation;
    private double mDownDistance;
    private double mDownAngle;

    private float mHandleRadius;
    private int mTouchSlop;
    private Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mSignPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mFramePath = new Path();
    /**
     * Image corners in view px: top-left, top-right, bottom-right, bottom-left.
     */
    private float[] mCorners = new float[8];

    public StickerImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mHandleRadius = ConstInfo.dip2px(context, 12);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(ConstInfo.dip2px(context, 1));
        mSignPaint.setColor(Color.WHITE);
        mSignPaint.setStrokeWidth(ConstInfo.dip2px(context, 2));
        mSignPaint.setStrokeCap(Paint.Cap.ROUND);
        mSignPaint.setStyle(Paint.Style.STROKE);
    }

    public void setViewControllerModel(SubtitleViewModel model) {
        mControllerModel = model;
    }

    public void setOperationListener(OperationListener listener) {
        mOperationListener = listener;
    }

    /**
     * A model with matrixValues keeps its place; one without is placed at the centre of this view
     * (now, or at the first layout), unscaled and unturned.
     */
    public void setModel(SubtitleInfo model) {
        mModel = model;
        mPlaced = model.matrixValues != null;
        if (mPlaced) {
            float[] values = model.matrixValues;
            mCenterX = model.centerX;
            mCenterY = model.centerY;
            mScale = (float) Math.sqrt(values[0] * values[0] + values[3] * values[3]);
            mRotation = (float) Math.toDegrees(Math.atan2(values[3], values[0]));
            updateMatrix();
        } else {
            placeAtCentre();
        }
        SubtitleImageLoadManager.getInstance().loadImage(this, model);
    }

    public SubtitleInfo getModel() {
        return mModel;
    }

    /**
     * Renders the image again after the text, color or background of the model changed. The shown
     * image is dropped first, so the old one is not shown while the new one renders.
     */
    public void refreshModel() {
        if (mModel != null) {
            setImageDrawable(null);
            SubtitleImageLoadManager.getInstance().reloadImage(this, mModel);
        }
    }

    /**
     * Drops the model and the image, so a reused view shows nothing until its next setModel.
     */
    public void release() {
        mModel = null;
        setImageDrawable(null);
    }

    private void placeAtCentre() {
        if (mModel == null || mPlaced || getWidth() == 0) {
            return;
        }
        mPlaced = true;
        mCenterX = getWidth() / 2f;
        mCenterY = getHeight() / 2f;
        mScale = 1f;
        mRotation = 0f;
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeAtCentre();
    }

    /**
     * A new image may have another size, so the matrix is rebuilt to keep its centre.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        float width = drawable == null ? 0 : drawable.getIntrinsicWidth();
        float height = drawable == null ? 0 : drawable.getIntrinsicHeight();
        mMatrix.reset();
        mMatrix.postTranslate(-width / 2, -height / 2);
        mMatrix.postScale(mScale, mScale);
        mMatrix.postRotate(mRotation);
        mMatrix.postTranslate(mCenterX, mCenterY);
        setImageMatrix(mMatrix);

        mCorners[0] = 0;
        mCorners[1] = 0;
        mCorners[2] = width;
        mCorners[3] = 0;
        mCorners[4] = width;
        mCorners[5] = height;
        mCorners[6] = 0;
        mCorners[7] = height;
        mMatrix.mapPoints(mCorners);

        if (mModel != null && mPlaced) {
            mModel.centerX = mCenterX;
            mModel.centerY = mCenterY;
            mModel.matrixValues = new float[9];
            mMatrix.getValues(mModel.matrixValues);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!selected || getDrawable() == null) {
            return;
        }
        mFramePath.reset();
        mFramePath.moveTo(mCorners[0], mCorners[1]);
        mFramePath.lineTo(mCorners[2], mCorners[3]);
        mFramePath.lineTo(mCorners[4], mCorners[5]);
        mFramePath.lineTo(mCorners[6], mCorners[7]);
        mFramePath.close();
        canvas.drawPath(mFramePath, mFramePaint);

        float r = mHandleRadius / 2;
        if (modifyAndDeleteEnabled) {
            // Delete: a red circle with a cross.
            float x = mCorners[0];
            float y = mCorners[1];
            mHandlePaint.setColor(Color.RED);
            canvas.drawCircle(x, y, mHandleRadius, mHandlePaint);
            canvas.drawLine(x - r, y - r, x + r, y + r, mSignPaint);
            canvas.drawLine(x - r, y + r, x + r, y - r, mSignPaint);
            // Edit: a blue circle with three text lines.
            x = mCorners[2];
            y = mCorners[3];
            mHandlePaint.setColor(Color.BLUE);
            canvas.drawCircle(x, y, mHandleRadius, mHandlePaint);
            canvas.drawLine(x - r, y - r, x + r, y - r, mSignPaint);
            canvas.drawLine(x - r, y, x + r, y, mSignPaint);
            canvas.drawLine(x - r, y + r, x + r / 2, y + r, mSignPaint);
        }
        // Scale and rotate: a dark circle with a ring.
        mHandlePaint.setColor(Color.DKGRAY);
        canvas.drawCircle(mCorners[4], mCorners[5], mHandleRadius, mHandlePaint);
        canvas.drawCircle(mCorners[4], mCorners[5], r, mSignPaint);
    }

    private boolean isOnHandle(float x, float y, int corner) {
        // The hit area is half again as large as the drawn circle.
        return Math.hypot(x - mCorners[corner * 2], y - mCorners[corner * 2 + 1]) <= mHandleRadius * 1.5;
    }

    private boolean isOnSticker(float x, float y) {
        Drawable drawable = getDrawable();
        if (drawable == null || !mMatrix.invert(mInverse)) {
            return false;
        }
        float[] point = {x, y};
        mInverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= drawable.getIntrinsicWidth()
                && point[1] >= 0 && point[1] <= drawable.getIntrinsicHeight();
    }

    /**
     * A tap selects an unselected sticker, and asks for text input on a selected one. Returning
     * false for a down outside the sticker and its handles lets the touch go to the views below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable || mModel == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (selected && modifyAndDeleteEnabled && isOnHandle(x, y, 0)) {
                    mTouchMode = TOUCH_DELETE;
                } else if (selected && modifyAndDeleteEnabled && isOnHandle(x, y, 1)) {
                    mTouchMode = TOUCH_EDIT;
                } else if (selected && isOnHandle(x, y, 2)) {
                    mTouchMode = TOUCH_SCALE_ROTATE;
                    mDownScale = mScale;
                    mDownRotation = mRotation;
                    mDownDistance = Math.hypot(x - mCenterX, y - mCenterY);
                    mDownAngle = Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX));
                } else if (isOnSticker(x, y)) {
                    mTouchMode = TOUCH_MOVE;
                } else {
                    mTouchMode = TOUCH_NONE;
                    return false;
                }
                mIsMoved = false;
                mDownX = x;
                mDownY = y;
                mLastX = x;
                mLastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsMoved && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    mIsMoved = true;
                }
                if (mIsMoved && mTouchMode == TOUCH_MOVE) {
                    mCenterX += x - mLastX;
                    mCenterY += y - mLastY;
                    updateMatrix();
                } else if (mIsMoved && mTouchMode == TOUCH_SCALE_ROTATE && mDownDistance > 0) {
                    // The handle follows the finger: the scale grows with its distance from the
                    // centre, the rotation turns with its angle around it.
                    mScale = Math.max(MIN_SCALE, (float) (mDownScale * Math.hypot(x - mCenterX, y - mCenterY) / mDownDistance));
                    mRotation = (float) (mDownRotation + Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX)) - mDownAngle);
                    updateMatrix();
                }
                mLastX = x;
                mLastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (!mIsMoved && mOperationListener != null) {
                    if (mTouchMode == TOUCH_DELETE) {
                        mOperationListener.onDeleteClick(this);
                    } else if (mTouchMode == TOUCH_EDIT) {
                        mOperationListener.onEdit(this);
                    } else if (mTouchMode == TOUCH_MOVE) {
                        if (selected) {
                            mOperationListener.onTextEdit(this);
                        } else {
                            mOperationListener.onSelected(this);
                        }
                    }
                }
                mTouchMode = TOUCH_NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mTouchMode = TOUCH_NONE;
                return true;
        }
        return true;
    }
}
