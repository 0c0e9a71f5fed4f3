/*
 * Links a subtitle editor's horizontal seek strip to the video and the shared SubtitleViewModel.
 * Scrolling turns the strip's pixel offset into a video time and updates the time label. While
 * paused, scrolling also seeks the video and reloads the subtitles shown at that time. Dragging
 * the bar's left or right indicator writes a new start or end time onto the selected subtitle.
 * setViewControllerModel must run before any listener fires or setStatus is called, because every
 * handler dereferences mControllerModel.
 */
package com.zalnera.editeruisdk.activity.view.subtitles;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.zalnera.editersdk.SubtitleInfo;
import com.zalnera.editeruisdk.activity.subtitle.SubtitleViewModel;
import com.zalnera.editeruisdk.activity.subtitle.SubtitleViewsStatus;
import com.zalnera.editeruisdk.activity.view.MyVideoView;
import com.zalnera.editeruisdk.activity.view.ThumbSeekBarWithIndicatorAreaBaseView;
import com.zalnera.editeruisdk.activity.view.ThumbsSeekBar;
import com.zalnera.editeruisdk.activity.view.horizontalscrollview.ObservableHorizontalScrollView;
import com.zalnera.editeruisdk.utils.ConstInfo;

import java.util.ArrayList;
import java.util.SortedSet;

public class SubtitlesSeekBarArea extends ThumbSeekBarWithIndicatorAreaBaseView {

    /**
     * Shared state for the editor: video view, reveal view, selected subtitle, status and
     * recording flag. It is set only through setViewControllerModel.
     */
    private SubtitleViewModel mControllerModel;

    public SubtitlesSeekBarArea(Context context) {
        super(context);
    }

    public SubtitlesSeekBarArea(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SubtitlesSeekBarArea(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void initViews() {
        super.initViews();
        // Checking the toggle resumes the video and its time sync, and unchecking pauses both.
        mPlayPause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {
                    mControllerModel.videoView.get().resume();
                    mControllerModel.startPlayingVideoTimeSynchronise();
                }
                else {
                    mControllerModel.videoView.get().pause();
                    mControllerModel.stopPlayingVideoTimeSynchronise();
                }
                // Scroll-driven seeking happens only while paused. During playback,
                // onScrollChanged still updates the label and period but never seeks.
                mIsScrollDragging = !isChecked;
            }
        });

        mSeekScrollView.setScrollViewListener(new ObservableHorizontalScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
                MyVideoView videoView = mControllerModel.videoView.get();
                VideoSubtitlesRevealView revealView = mControllerModel.subtitleReviewView.get();
                // Maps the pixel offset proportionally onto the duration. For example, a 60000 ms
                // video on a 3000 px bar scrolled to x=750 gives 15000 ms. The float cast comes
                // before the multiply so the result is not truncated to whole pixels per
                // millisecond.
                int timeMilli = (int)((float)videoView.getDuration()*x / mSeekBar.getTotalWidth());

                mTimeView.setText(makeTimeString(ConstInfo.formatDurationIntValue(timeMilli) * 1000));
                // Only a selected subtitle whose start is not negative gets its shown period
                // moved, and only in SingleScrolling.
                if(mControllerModel.getStatus() == SubtitleViewsStatus.SingleScrolling && mControllerModel.currentSelectedSubtitle != null
                        && mControllerModel.currentSelectedSubtitle.startTimeMilliSeconds >= 0) {

                    SubtitleInfo model = mControllerModel.currentSelectedSubtitle;

                    // While recording, scrolling before the start moves the start to 10 ms before
                    // the playhead, but not before 0. Otherwise the end moves to 100 ms past it,
                    // so the period only grows to cover the scrolled range.
                    if(mControllerModel.isScrollRecording) {

                        if(model.startTimeMilliSeconds > timeMilli) {
                            model.startTimeMilliSeconds = Math.max(0, timeMilli - 10);
                        }
                        else {
                            model.endTimeMilliSeconds = timeMilli + 100;
                        }
                        // The percentages are recomputed from the subtitle's possibly moved times,
                        // so the bar shows the grown period.
                        mCurrentSelectedPeriod.startPercentage = (float)model.startTimeMilliSeconds /
                                videoView.getDuration();
                        mCurrentSelectedPeriod.endPercentage = (float)model.endTimeMilliSeconds /
                                videoView.getDuration();
                    }
                    else {
                        // Without recording, the subtitle's times stay untouched and the shown
                        // period just follows the playhead. At 15000 ms on a 60000 ms video it
                        // spans about 0.2498 to 0.2517.
                        mCurrentSelectedPeriod.startPercentage = (float)(timeMilli - 10) /
                                videoView.getDuration();
                        mCurrentSelectedPeriod.endPercentage = (float)(timeMilli + 100) /
                                videoView.getDuration();
                    }
                    mSeekBar.setPeriod(mCurrentSelectedPeriod);
                }

                if(mIsScrollDragging) {
                    // The video is sought and the subtitles active at that time are reloaded into
                    // the reveal view, so the overlay matches the scrolled position.
                    mControllerModel.seekVideoView(timeMilli);
                    revealView.loadSubtitles(mControllerModel.manageModel.getSubtitlesAtTime(timeMilli));

                }
            }
        });
        mSeekScrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = MotionEventCompat.getActionMasked(event);
                if(action == MotionEvent.ACTION_DOWN ) {
                    // Any touch on the strip unchecks the toggle, and its listener then pauses and
                    // enables seeking. setChecked only fires the listener if the state actually
                    // changes. Returning false leaves the scroll view to handle the gesture.
                    mPlayPause.setChecked(false);
                }
                return false;
            }
        });
        mSeekBar.setChangeListener(
                new ThumbsSeekBar.PeriodChangeListener() {
                    @Override
                    public void onLeftIndicatorChanged(float percentage) {
                        long totalTime = mControllerModel.videoView.get().getDuration();
                        // The indicator's fraction times the duration gives milliseconds; for
                        // example, 0.25 of 60000 gives 15000. currentSelectedSubtitle must be
                        // non-null while the indicators can be dragged.
                        long current = (long)(totalTime * percentage);
                        mControllerModel.currentSelectedSubtitle.startTimeMilliSeconds = current;
                        // Seeking to the dragged edge lets the user see the frame where the
                        // subtitle now starts or ends.
                        mControllerModel.seekVideoView(current);
                        mTimeView.setText(makeTimeString(ConstInfo.formatDurationIntValue(current)*1000));
                    }

                    @Override
                    public void onRightIndicatorChanged(float percentage) {
                        long totalTime = mControllerModel.videoView.get().getDuration();
                        long current = (long)(totalTime * percentage);
                        mControllerModel.currentSelectedSubtitle.endTimeMilliSeconds = current;
                        mControllerModel.seekVideoView(current);
                        mTimeView.setText(makeTimeString(ConstInfo.formatDurationIntValue(current)*1000));
                    }
                }
        );
    }

    public void setViewControllerModel(SubtitleViewModel controllerrModel) {
        mControllerModel = controllerrModel;
    }

    /**
     * Each status change pauses playback and shows the current-time indicator first. Only
     * SingleSelected with a known duration hides the indicator again.
     */
    public void setStatus(SubtitleViewsStatus status) {
        setPlayPause(false);
        mCurrentIndicator.setVisibility(View.VISIBLE);
        switch (status) {
            case Normal:
            {
                SortedSet<SubtitleInfo> subtitles = mControllerModel.manageModel.getSubtitles();
                mSeekBar.setMode(ThumbsSeekBar.Mode.ShowAllPeriods);
                ArrayList<ThumbsSeekBar.PeriodModel> periods = new ArrayList<>();
                long totalLength = mControllerModel.videoView.get().getDuration();
                // A duration of zero or less skips the division, and the bar then keeps whatever
                // periods it had.
                if(totalLength > 0) {
                    for (SubtitleInfo model : subtitles) {
                        ThumbsSeekBar.PeriodModel period = new ThumbsSeekBar.PeriodModel();
                        period.startPercentage = (float) model.startTimeMilliSeconds / totalLength;
                        period.endPercentage = (float) model.endTimeMilliSeconds / totalLength;
                        periods.add(period);
                    }
                    mSeekBar.setPeriods(periods);
                }
            }
                break;
            case SingleSelected:
                mSeekBar.setMode(ThumbsSeekBar.Mode.PeriodModify);
                // This variable is scoped to the whole switch, so the SingleScrolling case below
                // reuses it without redeclaring it.
                long totalLength = mControllerModel.videoView.get().getDuration();
                if(totalLength > 0) {

                    mCurrentSelectedPeriod.startPercentage = (float) mControllerModel.currentSelectedSubtitle.startTimeMilliSeconds / totalLength;
                    mCurrentSelectedPeriod.endPercentage = (float) mControllerModel.currentSelectedSubtitle.endTimeMilliSeconds / totalLength;
                    mSeekBar.setPeriod(mCurrentSelectedPeriod);
                    mCurrentIndicator.setVisibility(View.GONE);
                }
                break;
            case SingleScrolling:
                mSeekBar.setMode(ThumbsSeekBar.Mode.PeriodScroll);
                totalLength = mControllerModel.videoView.get().getDuration();
                if(totalLength > 0) {

                    mCurrentSelectedPeriod.startPercentage = (float) mControllerModel.currentSelectedSubtitle.startTimeMilliSeconds / totalLength;
                    mCurrentSelectedPeriod.endPercentage = (float) mControllerModel.currentSelectedSubtitle.endTimeMilliSeconds / totalLength;
                    mSeekBar.setPeriod(mCurrentSelectedPeriod);
                }
                break;
        }
    }
}
