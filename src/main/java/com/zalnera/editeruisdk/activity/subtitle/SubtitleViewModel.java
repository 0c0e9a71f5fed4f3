/*
 * Coordinates the subtitle editing screen by holding weak references to the video view, the
 * subtitle reveal view, the seek bar area and the activity, and by pushing one shared
 * SubtitleViewsStatus out to all of them. It also runs a main-looper Handler that polls playback.
 * initHandler must run before seekVideoView, the synchronise methods or release, because each of
 * them uses that handler. While the video plays, each poll scrolls the seek bar to the played
 * fraction and loads the subtitles active at that moment from manageModel. release detaches the
 * views by handing them a fresh, empty model.
 */
package com.zalnera.editeruisdk.activity.subtitle;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalnera.editersdk.SubtitleInfo;
import com.zalnera.editeruisdk.activity.view.MyVideoView;
import com.zalnera.editeruisdk.activity.view.subtitles.SubtitlesSeekBarArea;
import com.zalnera.editeruisdk.activity.view.subtitles.VideoSubtitlesRevealView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SubtitleViewModel {

    public WeakReference<MyVideoView> videoView;
    public WeakReference<VideoSubtitlesRevealView> subtitleReviewView;
    public WeakReference<SubtitlesSeekBarArea> subtitleSeekBarArea;
    public WeakReference<SubtitleModifyActivity> subtitleModifyAcitivity;
    private SubtitleViewsStatus mStatus;
    /**
     * Selection state for editing; both this and stashedSubtitle are cleared when the status
     * becomes Normal and on release.
     */
    public SubtitleInfo currentSelectedSubtitle;
    public SubtitleInfo stashedSubtitle;
    /**
     * Set through initReviewWidthHeight; nothing else in this class writes the two sizes.
     */
    public float revealViewWidth;
    public float revealViewHeight;
    public boolean isScrollRecording = false;
    public SubtitleManageModel manageModel;

    /**
     * Pauses the video first, and on Normal drops the selected and stashed subtitle. The activity
     * is updated only while it is not finishing, and each view only while its weak reference still
     * holds it. videoView is dereferenced without a check, so it must be set before this is
     * called.
     */
    public void setAllStatus(SubtitleViewsStatus status) {
        mStatus = status;
        videoView.get().pause();
        if (status == SubtitleViewsStatus.Normal) {
            currentSelectedSubtitle = null;
            stashedSubtitle = null;
        }

        if (subtitleModifyAcitivity != null && subtitleModifyAcitivity.get() != null && !subtitleModifyAcitivity.get().isFinishing()) {
            subtitleModifyAcitivity.get().setStatus(status);
        }

        if (subtitleReviewView != null && subtitleReviewView.get() != null) {
            subtitleReviewView.get().setStatus(status);
        }

        if (subtitleSeekBarArea != null && subtitleSeekBarArea.get() != null) {
            subtitleSeekBarArea.get().setStatus(status);
        }
    }

    public SubtitleViewsStatus getStatus() {
        return mStatus;
    }

    /**
     * Message ids for the handler: one drives the playback poll, the other carries a seek position
     * in msg.obj.
     */
    private static final int UPDATE_VIDEO_PROGRESS = 12332;
    private static final int SCROLL_VIDEO_PROGRESS = 12333;

    private Handler handler;

    public void initReviewWidthHeight(float w, float h) {
        revealViewWidth = w;
        revealViewHeight = h;
    }

    public Handler getHandler() {
        return handler;
    }

    public void initHandler(Context context) {
        // Bound to the main looper through the application context, so the views are updated on
        // the main thread whatever thread posts the messages.
        handler = new Handler(context.getApplicationContext().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == UPDATE_VIDEO_PROGRESS) {

                    if (videoView.get().isPlaying()) {
                        // Removing before re-posting keeps at most one poll pending, so repeated
                        // start calls do not stack. While playing, the poll ticks every 30 ms.
                        this.removeMessages(UPDATE_VIDEO_PROGRESS);
                        this.sendEmptyMessageDelayed(UPDATE_VIDEO_PROGRESS, 30L);

                        long curPlayTime = videoView.get().getCurrentPosition();
                        long totalTime = videoView.get().getDuration();

                        if (subtitleSeekBarArea != null && subtitleSeekBarArea.get() != null) {
                            // The argument is the played fraction: for example, 4500 ms of 18000
                            // ms scrolls the seek bar to 0.25.
                            subtitleSeekBarArea.get().scrollTo(curPlayTime / (float) totalTime);
                        }

                        if (subtitleReviewView != null && subtitleReviewView.get() != null) {
                            ArrayList<SubtitleInfo> subtitleInfos = manageModel.getSubtitlesAtTime(curPlayTime);
                            subtitleReviewView.get().loadSubtitles(subtitleInfos);
                        }

                    } else {
                        // When the video is not playing, the seek bar is told playback is paused
                        // and the poll slows to 500 ms. It keeps running until
                        // stopPlayingVideoTimeSynchronise or release removes it.
                        if (subtitleSeekBarArea != null && subtitleSeekBarArea.get() != null) {
                            subtitleSeekBarArea.get().setPlayPause(false);
                        }
                        this.removeMessages(UPDATE_VIDEO_PROGRESS);
                        this.sendEmptyMessageDelayed(UPDATE_VIDEO_PROGRESS, 500L);
                    }
                } else if (msg.what == SCROLL_VIDEO_PROGRESS) {
                    // msg.obj holds the boxed Long set by seekVideoView; it is narrowed to int
                    // milliseconds for seek.
                    long pos = (long) msg.obj;
                    videoView.get().seek((int) pos);
                }
            }
        };
    }


    public void seekVideoView(long mill) {
        Message message = Message.obtain();
        message.what = SCROLL_VIDEO_PROGRESS;
        message.obj = mill;
        // Dropping any pending seek first means a fast drag applies only the latest position.
        this.handler.removeMessages(SCROLL_VIDEO_PROGRESS);
        this.handler.sendMessage(message);
    }

    public void startPlayingVideoTimeSynchronise() {
        handler.sendEmptyMessage(UPDATE_VIDEO_PROGRESS);
    }

    public void stopPlayingVideoTimeSynchronise() {
        handler.removeMessages(UPDATE_VIDEO_PROGRESS);
    }



    public void release() {
        if (subtitleReviewView != null && subtitleReviewView.get() != null) {
            // Each view gets a new model that was never configured (no handler, no manageModel),
            // so it stops referring to this one.
            subtitleReviewView.get().setViewControllerModel(new SubtitleViewModel());
        }
        if (subtitleSeekBarArea != null && subtitleSeekBarArea.get() != null) {
            subtitleSeekBarArea.get().setViewControllerModel(new SubtitleViewModel());
        }

        // Stops the playback poll; the weak view references themselves are left in place.
        this.handler.removeMessages(UPDATE_VIDEO_PROGRESS);
        currentSelectedSubtitle = null;
        stashedSubtitle = null;
        manageModel = null;
    }
}
