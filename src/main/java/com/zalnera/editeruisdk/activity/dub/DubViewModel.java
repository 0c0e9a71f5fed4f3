/*
 * Holds the state shared by the dubbing screen and its seek bar, and drives playback sync through
 * a Handler on the main looper. The activity fills the public fields and calls initHandler before
 * any seek or sync call. The handler then seeks the video on request. While the video plays, it
 * polls the position every 30 ms to move the seek bar, feed the dub player, stretch the dub being
 * recorded and let the activity update its buttons. Views and the activity are held through weak
 * references.
 */
package com.zalnera.editeruisdk.activity.dub;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.zalnera.editersdk.DubInfo;
import com.zalnera.editeruisdk.activity.view.MyVideoView;
import com.zalnera.editeruisdk.activity.view.dub.DubSeekbarArea;
import com.zalnera.editeruisdk.utils.DubPlayController;

import java.lang.ref.WeakReference;

public class DubViewModel {
    public WeakReference<DubSeekbarArea> seekBar;
    public WeakReference<MyVideoView> videoView;
    public WeakReference<DubbingActivity> activity;
    public WeakReference<ImageView> actionButton;
    public DubManagerModel manageModel;
    /**
     * The dub being recorded. It is already in manageModel, and its end is moved to the playhead
     * on each tick while status is Recording.
     */
    public DubInfo currentRecordingDub;
    public DubPlayController dubPlayController;
    public Status status = Status.Normal;

    /**
     * Normal: the playhead is outside any dub. Recording: the button is held and a dub is growing.
     * InRecordPeriod: the playhead sits inside a saved dub, where a tap on the button deletes
     * instead of recording.
     */
    enum Status {
        Normal,
        Recording,
        InRecordPeriod
    }

    private Handler handler;

    public void initHandler(Context context) {
        // Bound to the application's main looper, so messages run on the UI thread and may touch
        // views.
        handler = new Handler(context.getApplicationContext().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == SCROLL_VIDEO_PROGRESS) {
                    long position = (long) msg.obj;
                    // Seeks, then reports the player's own current position rather than the
                    // requested one.
                    videoView.get().seek((int) position);
                    if (null != activity && activity.get() != null && !activity.get().isFinishing()) {
                        activity.get().updateSeeking(videoView.get().getCurrentPosition());
                    }
                }else if (msg.what == UPDATE_VIDEO_PROGRESS) {
                    if (videoView != null && videoView.get() != null && videoView.get().isPlaying()) {
                        // Removing before resending keeps a single pending tick, so repeated start
                        // calls do not stack into parallel loops.
                        removeMessages(UPDATE_VIDEO_PROGRESS);
                        sendEmptyMessageDelayed(UPDATE_VIDEO_PROGRESS, 30);
                        long currentTime = videoView.get().getCurrentPosition();
                        if(dubPlayController!=null) dubPlayController.syncronisePlayTime(currentTime);
                        long total = videoView.get().getDuration();
                        if (seekBar != null && seekBar.get() != null) {
                            // The scroll is a fraction of the duration: 15000 ms of 60000 gives
                            // 0.25.
                            seekBar.get().scrollTo((float) currentTime / total);
                        }
                        if (status == Status.Recording && currentRecordingDub != null) {
                            // Moving the recording dub's end here lets the seek bar show it
                            // lengthen as the video plays.
                            currentRecordingDub.endPosition = currentTime;
                            if (seekBar != null && seekBar.get() != null) {
                                seekBar.get().refreshPeriods();
                            }
                        }
                        if (null != activity && activity.get() != null && !activity.get().isFinishing()) {
                            activity.get().updateSeeking(currentTime);
                        }
                    } else {
                        // When playback has stopped, polling goes on every 500 ms, so a later
                        // resume is picked up without another start call.
                        if (seekBar != null && seekBar.get() != null) {
                            seekBar.get().setPlayPause(false);
                        }
                        removeMessages(UPDATE_VIDEO_PROGRESS);
                        sendEmptyMessageDelayed(UPDATE_VIDEO_PROGRESS, 500);
                    }
                }


            }
        };
    }

    public void setCurrentDubVolumn(int volumn) {
        dubPlayController.setVolume(volumn);
        //save playing volumn data
        if(dubPlayController.getPlayingDub()== null){
            long position = videoView.get().getCurrentPosition();
            DubInfo dubInfo = manageModel.getModelByTime(position);
            if(dubInfo!=null) dubInfo.volume=volumn;
        }
    }

    public Handler getHandler() {
        return handler;
    }

    private static final int SCROLL_VIDEO_PROGRESS = 12333;
    private static final int UPDATE_VIDEO_PROGRESS = 12332;
    public void seekVideoView(long timeMilli) {
        Message msg = Message.obtain();
        msg.what = SCROLL_VIDEO_PROGRESS;
        msg.obj = timeMilli;
        // Dropping an unhandled seek first means rapid scrubbing performs only the newest seek.
        handler.removeMessages(SCROLL_VIDEO_PROGRESS);
        handler.sendMessage(msg);
    }

    public void startPlayingVideoTimeSynchronise() {
        // Syncs the dub player at once rather than waiting for the first tick.
        handler.sendEmptyMessage(UPDATE_VIDEO_PROGRESS);
        if(this.videoView!=null && this.videoView.get()!=null){
            dubPlayController.syncronisePlayTime(videoView.get().getCurrentPosition());
        }
    }

    public void stopPlayingVideoTimeSynchronise() {
        handler.removeMessages(UPDATE_VIDEO_PROGRESS);
        dubPlayController.stop();
    }

    public void release() {
        if (seekBar != null && seekBar.get() != null) {
            // Hands the seek bar a blank model so it no longer holds this one. Afterwards
            // manageModel and dubPlayController are null, so no method that uses them may follow.
            seekBar.get().setViewControllerModel(new DubViewModel());
        }
        handler.removeMessages(UPDATE_VIDEO_PROGRESS);
        manageModel = null;
        dubPlayController.release();
        dubPlayController = null;
    }
}
