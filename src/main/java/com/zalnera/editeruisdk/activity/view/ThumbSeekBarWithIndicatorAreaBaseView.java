/*
 * Hosts a video seek bar built from an inflated layout: a horizontal scroll view holding a
 * thumbnail strip, a time label, a play/pause check box and an indicator that is only displayed.
 * Every constructor runs initViews, which fills the protected fields that subclasses and the
 * public methods use. Callers pass in thumbnails, the play state and a playback percentage; the
 * percentage scrolls the strip unless a drag is flagged.
 */
package com.zalnera.editeruisdk.activity.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.view.horizontalscrollview.ObservableHorizontalScrollView;

import java.util.ArrayList;

//对于中间可指示的图片，只做显示，不设置任何点击逻辑。
public class ThumbSeekBarWithIndicatorAreaBaseView extends RelativeLayout {
    protected View mCurrentIndicator;

    /*
     * the scroll view which contains the seek bar
     */
    protected ObservableHorizontalScrollView mSeekScrollView;
    protected TextView mTimeView;

    protected ThumbsSeekBar mSeekBar;
    protected CheckBox mPlayPause;

    //the flag judging the seekbar is being dragged
    protected boolean mIsScrollDragging = false;

    protected ThumbsSeekBar.PeriodModel mCurrentSelectedPeriod = new ThumbsSeekBar.PeriodModel();


    public ThumbSeekBarWithIndicatorAreaBaseView(Context context) {
        super(context);
        initViews();
    }

    public ThumbSeekBarWithIndicatorAreaBaseView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ThumbSeekBarWithIndicatorAreaBaseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    protected void initViews() {
        // 加载布局
        View root = View.inflate(getContext(), R.layout.layout_video_thumbs_seek_bar, null);
        addView(root);
        // The indicator is looked up from this layout rather than from root, and is still found
        // because root was just added as a child.
        mCurrentIndicator = findViewById(R.id.indicator);

        mSeekScrollView = (ObservableHorizontalScrollView) root.findViewById(R.id.seekbar_scroll);

        mTimeView = (TextView) root.findViewById(R.id.seekbar_time_textview);
        mSeekBar = (ThumbsSeekBar) root.findViewById(R.id.seekbar_thumbnail);

        mPlayPause = (CheckBox) root.findViewById(R.id.seekbar_play_pause);
    }

    /**
     * add thumbnails into seekBar
     *
     * @param thumbsFiles the thumbnail file paths
     */
    public void setThumbnails(@NonNull ArrayList<String> thumbsFiles) {
        final int thumbCount = thumbsFiles.size();
        // An empty list returns before reaching the seek bar, so the current thumbnails stay.
        if (thumbCount == 0) {
            return;
        }
        mSeekBar.setThumbs(thumbsFiles);
    }

    /*
     * set play status
     */
    public void setPlayPause(boolean isPlay) {
        mPlayPause.setChecked(isPlay);
    }

    /*
     * percentage of view scroll to
     */
    public void scrollTo(float percentage) {
        // While a drag is flagged, playback updates are skipped so they can't move the strip under
        // the user's finger. The offset is a fraction of the bar's total width: 0.5 of a 2000px
        // bar scrolls to x 1000.
        if (!mIsScrollDragging) {
            mSeekScrollView.scrollTo((int) (mSeekBar.getTotalWidth() * percentage), 0);
        }
    }

    /**
     * Formats milliseconds as zero-padded mm:ss and drops the leftover milliseconds: 125999
     * becomes 125 seconds, so 02:05. Minutes are not capped at 59, so 6000000 gives 100:00.
     */
    protected String makeTimeString(long timeMili) {
        long seconds = timeMili / 1000;
        StringBuilder builder = new StringBuilder();
        int minute = (int) (seconds / 60);
        if (minute < 10) {
            builder.append("0");
        }
        builder.append(minute).append(":");

        int second = (int) (seconds % 60);
        if (second < 10) {
            builder.append("0");
        }
        builder.append(second);
        return builder.toString();
    }
}
