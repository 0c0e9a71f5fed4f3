/*
 * Overlays subtitles on the video as StickerImageView children drawn from a reuse pool.
 * loadSubtitles orders the given subtitles by creation time, trims the pool and binds the i-th
 * subtitle to the i-th pool view, creating views as needed. establishViewAndStatus derives each
 * view's selected, touchable and edit flags from the status and whether the view holds the
 * selected subtitle. Sticker callbacks and background touches write the selection into the shared
 * model and call setAllStatus. setViewControllerModel must be called before touches arrive or
 * loadSubtitles runs.
 */
package com.zalnera.editeruisdk.activity.view.subtitles;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zalnera.editersdk.SubtitleInfo;
import com.zalnera.editeruisdk.activity.subtitle.SubtitleViewModel;
import com.zalnera.editeruisdk.activity.subtitle.SubtitleViewsStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class VideoSubtitlesRevealView extends FrameLayout{

    private SubtitleViewModel mControllerModel;
    /**
     * Pool of child views; the view at index i shows the i-th subtitle in creation-time order from
     * the last load.
     */
    private ArrayList<StickerImageView> mReuseableViews = new ArrayList<>();
    /**
     * The comparator never returns 0, so every added element is kept, even ones with equal
     * creation times. Ties are placed after existing entries.
     */
    private TreeSet<SubtitleInfo> mCreateTimeOrderSet =
            new TreeSet<>(new Comparator<SubtitleInfo>() {
                @Override
                public int compare(SubtitleInfo o1, SubtitleInfo o2) {
                    return o1.createTimeMilliSeconds <= o2.createTimeMilliSeconds ? -1 : 1;
                }
            });

    /**
     * Pool size above which surplus views are actually removed from the layout rather than kept
     * for reuse.
     */
    private static final int MAXIMUM_REUSEABLE_VIEW_COUNT = 20;

    public VideoSubtitlesRevealView(@NonNull Context context) {
        super(context);

        init(context);

    }

    public VideoSubtitlesRevealView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);


        init(context);
    }

    public VideoSubtitlesRevealView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        init(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In DisplayOnly, returning false lets touches fall through to views underneath.
        if(mControllerModel.getStatus() == SubtitleViewsStatus.DisplayOnly)
            return false;

        if(mControllerModel.subtitleModifyAcitivity != null &&
                mControllerModel.subtitleModifyAcitivity.get() != null &&
                !mControllerModel.subtitleModifyAcitivity.get().isFinishing())
            mControllerModel.subtitleModifyAcitivity.get().showHideEditText(false);

        // Tapping outside the stickers while one is selected drops the selection back to Normal.
        if(mControllerModel.getStatus() == SubtitleViewsStatus.SingleSelected)
            mControllerModel.setAllStatus(SubtitleViewsStatus.Normal);

        return super.onTouchEvent(event);
    }

    private void init(Context context) {
    }

    public void loadSubtitles(@NonNull ArrayList<SubtitleInfo> subtitles) {


        mCreateTimeOrderSet.clear();

        mCreateTimeOrderSet.addAll(subtitles);

        int subtitleCount = mCreateTimeOrderSet.size();
        int containingViewCount = mReuseableViews.size();

        // drop surplus views beyond the reuse limit
        if(containingViewCount > MAXIMUM_REUSEABLE_VIEW_COUNT && subtitleCount < containingViewCount) {
            int needToRemoveViewCount;
            // With 30 views and 5 subtitles, 10 are removed, leaving 20. With 30 views and 25
            // subtitles, 5 are removed, leaving 25.
            if(subtitleCount < MAXIMUM_REUSEABLE_VIEW_COUNT)
                needToRemoveViewCount = containingViewCount - MAXIMUM_REUSEABLE_VIEW_COUNT;
            else
                needToRemoveViewCount = containingViewCount - subtitleCount;

            List<StickerImageView> subs = mReuseableViews.subList(containingViewCount - needToRemoveViewCount, containingViewCount);
            for(StickerImageView sub : subs) {
                removeView(sub);
            }
            // Clearing the subList view also deletes those entries from mReuseableViews.
            subs.clear();
            containingViewCount = mReuseableViews.size();
        }
        // Views past the subtitle count are hidden, dropped from the reuse list and removed from
        // this layout.
        if(containingViewCount > subtitleCount) {
            // For example, with 20 pooled views and 5 subtitles, views 5 to 19 go, so the pool
            // ends at the subtitle count.
            List<StickerImageView> subs = mReuseableViews.subList(subtitleCount, containingViewCount);
            for(View view : subs) {
                view.setVisibility(GONE);
                removeView(view);
            }
            subs.clear();
        }

        containingViewCount = mReuseableViews.size();
        // A selected subtitle with a negative start is added even if it was not passed in, so it
        // stays on screen.
        if(mControllerModel.currentSelectedSubtitle != null && mControllerModel.currentSelectedSubtitle.startTimeMilliSeconds < 0) {
            mCreateTimeOrderSet.add(mControllerModel.currentSelectedSubtitle);
        }

        int index = 0;
        for(SubtitleInfo model : mCreateTimeOrderSet) {
            StickerImageView subtitleView;
            // Existing pool views are reused in order, and new full-size views are created and
            // pooled only past the pool's end.
            if(index < containingViewCount) {
                subtitleView = mReuseableViews.get(index);
                subtitleView.setViewControllerModel(mControllerModel);
                subtitleView.setVisibility(VISIBLE);
            }
            else {
                subtitleView = new StickerImageView(getContext());
                subtitleView.setViewControllerModel(mControllerModel);
                addView(subtitleView);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);


                subtitleView.setLayoutParams(params);

                mReuseableViews.add(subtitleView);
            }

            // Flags are applied before setModel, so the selection check uses the view's previous
            // model, or null for a new view.
            establishViewAndStatus(mControllerModel.getStatus(), subtitleView);

            subtitleView.setOperationListener(mStickerListener);
            subtitleView.setModel(model);


            ++index;
        }
    }

    private StickerImageView.OperationListener mStickerListener
            = new StickerImageView.OperationListener() {
        @Override
        public void onDeleteClick(StickerImageView stickerView) {

            deleteSubtitleView(stickerView);
        }

        @Override
        public void onEdit(StickerImageView stickerView) {
            // The edited subtitle is recorded both as the selection and as the stashed copy before
            // switching every view to SingleEdit.
            mControllerModel.currentSelectedSubtitle = stickerView.getModel();
            mControllerModel.stashedSubtitle = stickerView.getModel();
            mControllerModel.setAllStatus(SubtitleViewsStatus.SingleEdit);
        }

        @Override
        public void onSelected(StickerImageView sticker) {
            mControllerModel.currentSelectedSubtitle = sticker.getModel();
            mControllerModel.setAllStatus(SubtitleViewsStatus.SingleSelected);
        }

        @Override
        public void onTextEdit(StickerImageView sticker) {
            if(mControllerModel.subtitleModifyAcitivity != null &&
                    mControllerModel.subtitleModifyAcitivity.get() != null &&
                    !mControllerModel.subtitleModifyAcitivity.get().isFinishing())
                mControllerModel.subtitleModifyAcitivity.get().showHideEditText(true);
        }
    };

    /**
     * Hides and releases the view and deletes its subtitle from manageModel. The seek bar is
     * redrawn and all views return to Normal. The view is dropped from the pool and layout only
     * when the pool exceeds the limit; otherwise it stays hidden for reuse.
     */
    public void deleteSubtitleView(StickerImageView subtitle) {
        subtitle.setVisibility(GONE);
        // The model is read before release() and then used to remove the subtitle from
        // manageModel.
        SubtitleInfo model = subtitle.getModel();

        subtitle.release();
        if(mReuseableViews.size() > MAXIMUM_REUSEABLE_VIEW_COUNT) {
            mReuseableViews.remove(subtitle);
            removeView(subtitle);
        }
        mControllerModel.manageModel.removeSubtitle(model);
        if(mControllerModel.subtitleSeekBarArea != null &&
                mControllerModel.subtitleSeekBarArea.get() != null)
            mControllerModel.subtitleSeekBarArea.get().invalidate();
        mControllerModel.setAllStatus(SubtitleViewsStatus.Normal);
    }

    public void refreshViews() {
        for(StickerImageView imageView : mReuseableViews) {
            imageView.refreshModel();
        }
    }

    public void setViewControllerModel(SubtitleViewModel controllerrModel) {
        mControllerModel = controllerrModel;
    }

    public void setStatus(SubtitleViewsStatus status) {
        for(StickerImageView view : mReuseableViews) {
            establishViewAndStatus(status, view);
        }
    }

    private void establishViewAndStatus(SubtitleViewsStatus status, StickerImageView view) {
        // touchable is reset on every call, so only DisplayOnly, SingleScrolling and
        // SingleEdit/SingleNew can clear it.
        view.touchable = true;

        boolean isTheSelectedView=false;

        // The selected view is matched by identifier text, not by object, and TextUtils.equals
        // tolerates null identifiers.
        if(view.getModel() != null && mControllerModel.currentSelectedSubtitle != null
                && TextUtils.equals(view.getModel().identifier, mControllerModel.currentSelectedSubtitle.identifier))
            isTheSelectedView = true;

        switch (status) {
            case Normal:
                view.selected = false;
                break;
            case DisplayOnly:
                view.selected = false;
                view.touchable = false;
                break;
            case SingleSelected:
                if (isTheSelectedView) {
                    // modifyAndDeleteEnabled is never reset in Normal, DisplayOnly or for
                    // unselected views, so it keeps its earlier value there.
                    view.modifyAndDeleteEnabled = true;
                    view.selected = true;
                }
                else {
                    view.selected = false;
                }
                break;
            case SingleScrolling:
                view.modifyAndDeleteEnabled = false;
                view.touchable = isTheSelectedView;
                view.selected = isTheSelectedView;

                break;
            case SingleEdit:
            case SingleNew:
                if (isTheSelectedView) {
                    view.selected = true;
                    view.modifyAndDeleteEnabled = false;
                }
                else {
                    view.selected = false;
                }
                view.touchable = isTheSelectedView;
                break;
            default:
                break;
        }
        // The view is redrawn so the new flags take effect at once.
        view.invalidate();
    }


}
