/*
 * Ties a thumbnail seek bar's play toggle, scroll position and touch input to the video and dub
 * playback in a DubViewModel, and draws each dub as a period on the bar. Toggling play on resumes
 * the video and starts time sync; toggling it off pauses the video, stops sync and switches
 * scrolling into seek mode. In seek mode each scroll change seeks the video and stops dub
 * playback. A touch-down on the scroll view turns play off, so dragging starts seek mode through
 * the same toggle. setViewControllerModel has to run before any of these listeners fire or before
 * reloadPeriods, because they all read the model.
 */
package com.zalnera.editeruisdk.activity.view.dub;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.zalnera.editersdk.DubInfo;
import com.zalnera.editeruisdk.activity.dub.DubViewModel;
import com.zalnera.editeruisdk.activity.view.MyVideoView;
import com.zalnera.editeruisdk.activity.view.ThumbSeekBarWithIndicatorAreaBaseView;
import com.zalnera.editeruisdk.activity.view.ThumbsSeekBar;
import com.zalnera.editeruisdk.activity.view.horizontalscrollview.ObservableHorizontalScrollView;
import com.zalnera.editeruisdk.utils.ConstInfo;

import java.util.ArrayList;

public class DubSeekbarArea extends ThumbSeekBarWithIndicatorAreaBaseView {
    private DubViewModel mControllerModel;

    public DubSeekbarArea(Context context) {
        super(context);
    }

    public DubSeekbarArea(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DubSeekbarArea(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void initViews() {
        super.initViews();

        mPlayPause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mControllerModel.videoView.get().resume();
                    mControllerModel.startPlayingVideoTimeSynchronise();
                } else {
                    mControllerModel.videoView.get().pause();
                    mControllerModel.stopPlayingVideoTimeSynchronise();
                }
                // Seek mode is the inverse of playing. While playing, scroll changes driven by
                // sync only update the time label and do not seek.
                mIsScrollDragging = !isChecked;
            }
        });

        mSeekScrollView.setScrollViewListener(new ObservableHorizontalScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
                MyVideoView videoView = mControllerModel.videoView.get();

                // Maps the scroll offset to a time by its share of the bar's total width. For
                // example, a 60000 ms duration, x = 150 and width 600 give 15000.
                int timeMilli = (int) ((float) videoView.getDuration() * x / mSeekBar.getTotalWidth());

                mTimeView.setText(makeTimeString(ConstInfo.formatDurationIntValue(timeMilli) * 1000));

                // Seeks only in seek mode and stops dub playback as well, so a dub does not keep
                // playing from the old position.
                if (mIsScrollDragging) {
                    mControllerModel.seekVideoView(timeMilli);
                    mControllerModel.dubPlayController.stop();
                }
            }
        });

        mSeekScrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = MotionEventCompat.getActionMasked(event);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Unchecking the toggle fires its listener, which pauses the video and
                        // enables seek mode before the drag scrolls.
                        mPlayPause.setChecked(false);
                        break;
                }

                // Returns false so the scroll view still handles the touch and scrolls.
                return false;
            }
        });
    }

    public void setViewControllerModel(DubViewModel viewModel) {
        mControllerModel = viewModel;
    }

    public void reloadPeriods() {
        ArrayList<DubInfo> models = mControllerModel.manageModel.getAllModels();
        ArrayList<ThumbsSeekBar.PeriodModel> periodModels = new ArrayList<ThumbsSeekBar.PeriodModel>();
        // Dub positions are turned into fractions of the video duration.
        float totalLength = mControllerModel.videoView.get().getDuration();

        // A duration of zero or less returns early, before any division, and leaves the bar's
        // periods unchanged.
        if (totalLength <= 0) {
            return;
        }

        for (DubInfo dubModel : models) {
            ThumbsSeekBar.PeriodModel periodModel;
            // The dub being recorded reuses mCurrentSelectedPeriod, so that object stays the bar's
            // selected period. Every other dub gets a new PeriodModel.
            if (dubModel == mControllerModel.currentRecordingDub) {
                periodModel = this.mCurrentSelectedPeriod;
            } else {
                periodModel = new ThumbsSeekBar.PeriodModel();
            }
            // For example, a dub from 3000 to 6000 in a 12000 duration spans 0.25 to 0.5.
            periodModel.startPercentage = dubModel.startPosition / totalLength;
            periodModel.endPercentage = dubModel.endPosition / totalLength;
            periodModels.add(periodModel);
        }

        mSeekBar.setPeriods(periodModels);
    }

    public void refreshPeriods() {
        reloadPeriods();
    }
}
