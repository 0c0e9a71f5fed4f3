/*
 * Screen for recording voice-over dubs against a video. The user holds the bottom button to record
 * from the playhead, releases it to keep the clip, and taps inside an existing dub to delete it.
 * onCreate copies the dubs from the EditParam in the intent into a DubManagerModel and a
 * DubPlayController, and links both with the views through a DubViewModel whose handler calls
 * updateSeeking as the video moves. Confirm writes the edited dubs back and returns the EditParam;
 * close discards them after a dialog.
 */
package com.zalnera.editeruisdk.activity.dub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnera.commonsdk.AlertDialogResultCallack;
import com.zalnera.commonsdk.CommonAlert;
import com.zalnera.editersdk.DubInfo;
import com.zalnera.editersdk.PPVideoEditSdk;
import com.zalnera.editersdk.ThumbResultCallack;
import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.EditParam;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.dub.DubViewModel.Status;
import com.zalnera.editeruisdk.activity.view.MyVideoView;
import com.zalnera.editeruisdk.activity.view.dub.DubSeekbarArea;
import com.zalnera.editeruisdk.utils.AudioRecorder;
import com.zalnera.editeruisdk.utils.DubPlayController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class DubbingActivity extends Activity implements View.OnClickListener {

    /**
     * Total thumbnails for the whole video, shared between segments by length.
     */
    private static final int THUMB_COUNT = 20;

    private MyVideoView mVideoView;

    private ImageView mActionButton;

    private EditParam mEditParam;

    private DubSeekbarArea mSeekbar;

    private SeekBar mDubVolumeSeekBar;
    private TextView mDubVolumeTextView;
    private View mDubVolumeArea;

    private DubViewModel mViewModel;

    /**
     * Records the voice for a dub; stopRecord returns the saved file path.
     */
    private AudioRecorder mRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dubbing);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
        mVideoView = (MyVideoView) findViewById(R.id.video_view);
        mActionButton = (ImageView) findViewById(R.id.bottom_button);
        mSeekbar = (DubSeekbarArea) findViewById(R.id.seekbar_thumbnail);

        mDubVolumeSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);
        mDubVolumeTextView = (TextView) findViewById(R.id.dub_volume_percentage);
        mDubVolumeArea = findViewById(R.id.dub_volume_area);

        // The intent must carry the EditParam under "editparam"; every later setup step reads from
        // it.
        mEditParam = (EditParam) getIntent().getSerializableExtra("editparam");
        mVideoView.prepare(mEditParam);
        mVideoView.setEnabled(false);
        mVideoView.setOnVideoListener(new MyVideoView.OnVideoListener() {
            @Override
            public void sourceChange(int currentIndex) {

            }
        });

        mViewModel = new DubViewModel();
        mViewModel.activity = new WeakReference<>(this);
        mViewModel.seekBar = new WeakReference<>(mSeekbar);
        mViewModel.videoView = new WeakReference<>(mVideoView);
        mViewModel.manageModel = new DubManagerModel();
        // The manager and the play controller each get their own list from getAllModels. Edits go
        // to the manager, and the controller is reset from it after each change.
        mViewModel.manageModel.setDubModels(mEditParam.getDubManager().getAllModels());
        // Must run before getHandler is used for the delayed start below.
        mViewModel.initHandler(this);
        mViewModel.dubPlayController = new DubPlayController();
        mViewModel.dubPlayController.setDubs(mEditParam.getDubManager().getAllModels());

        mRecorder = new AudioRecorder();

        mSeekbar.setViewControllerModel(mViewModel);
        mSeekbar.reloadPeriods();
        mActionButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false inside a saved dub leaves the event to the view, so the tap
                // reaches the click listener and deletes instead of recording. Otherwise the event
                // is consumed and no click fires.
                if (mViewModel.status == Status.InRecordPeriod) {
                    return false;
                }
                final int action = MotionEventCompat.getActionMasked(event);

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        startRecording();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    // Cancel is handled like release, so a recording ends even when the gesture is
                    // taken away.
                    case MotionEvent.ACTION_CANCEL: {
                        stopRecording(false);
                        break;
                    }
                }
                return true;
            }
        });

        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewModel.status == Status.InRecordPeriod) {
                    deleteCurrentDub();
                }
            }
        });

        // After 300 ms on the main looper, switches the seek bar to playing and starts loading
        // thumbnails.
        mViewModel.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSeekbar.setPlayPause(true);
                makeThumbnailsAndShowSeekbar();
            }
        }, 300);


        mDubVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires for setProgress, so when updateSeeking shows a dub's volume, that
                // value is written back to the same dub.
                mViewModel.setCurrentDubVolumn(progress);
                mDubVolumeTextView.setText("" + progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void deleteCurrentDub() {
        CommonAlert.showDialog(DubbingActivity.this, getString(R.string.sure_delete_dub), "", getString(R.string.cannel), getString(R.string.ok), new AlertDialogResultCallack() {
            @Override
            public void cannel() {
                return;
            }

            @Override
            public void ok() {
                // The dub is looked up again from the playhead, so the one deleted is whichever
                // lies under the video when ok is pressed.
                long currentTime = mVideoView.getCurrentPosition();
                DubInfo model = mViewModel.manageModel.getModelByTime(currentTime);
                mViewModel.manageModel.deleteModel(model);
                mViewModel.dubPlayController.setDubs(mViewModel.manageModel.getAllModels());
                mViewModel.currentRecordingDub = null;
                mSeekbar.reloadPeriods();
                // Reset to Normal before updateSeeking, so the icon and the volume area are
                // recomputed from the new set.
                mViewModel.status = Status.Normal;
                updateSeeking(currentTime);
            }
        });

    }

    public void updateSeeking(long timeMillisecond) {
        if (mViewModel.status == Status.Recording) {
            mActionButton.setImageResource(R.drawable.button_dub_stop);
        }

        // While recording, the growing dub ends exactly at this time, below the time+10 probe, so
        // it is not found. A hit means the playhead has reached the start of a saved dub.
        DubInfo model = mViewModel.manageModel.getModelByTime(timeMillisecond);
        if (model == null) {
            if (mViewModel.status != Status.Recording) {
                mViewModel.status = Status.Normal;
                mActionButton.setImageResource(R.drawable.button_dub);
            }
            mDubVolumeArea.setVisibility(View.GONE);
        } else {
            mActionButton.setImageResource(R.drawable.button_dub_delete);
            if (mViewModel.status == Status.Recording) {
                // Stopping with needToBack trims 100 ms, so the new dub ends before the one just
                // reached.
                stopRecording(true);
            } else {
                mDubVolumeArea.setVisibility(View.VISIBLE);
                mDubVolumeSeekBar.setProgress(model.volume);
                mDubVolumeTextView.setText("" + model.volume + "%");
                // Seeing this status, the touch listener lets taps through as clicks, which
                // delete.
                mViewModel.status = Status.InRecordPeriod;
            }
        }
    }

    private void startRecording() {
        mViewModel.status = Status.Recording;
        mDubVolumeArea.setVisibility(View.VISIBLE);
        mActionButton.setImageResource(R.drawable.subtitle_round_done);

        // Added to the manager at once with only a start, so the seek bar can draw it while the
        // handler extends its end.
        mViewModel.currentRecordingDub = new DubInfo();
        mViewModel.currentRecordingDub.startPosition = mVideoView.getCurrentPosition();
        mViewModel.manageModel.addOrSaveDubModels(mViewModel.currentRecordingDub);
        mSeekbar.reloadPeriods();
        mSeekbar.setPlayPause(true);
        mRecorder.startRecord();
    }

    private void stopRecording(final boolean needToBack) {
        mViewModel.status = Status.Normal;
        mDubVolumeArea.setVisibility(View.GONE);
        mSeekbar.setPlayPause(false);
        mActionButton.setImageResource(R.drawable.button_dub);

        if (mViewModel.currentRecordingDub != null) {
            long startTime = mViewModel.currentRecordingDub.startPosition;
            long endTime = mVideoView.getCurrentPosition();
            // Example: start 5000 and playhead 5250 with needToBack give an end of 5150. That 150
            // ms span is 200 or less, so the dub is deleted instead of saved.
            if (needToBack) endTime -= 100;
            if (endTime - startTime > 200) {
                mViewModel.currentRecordingDub.endPosition = endTime;
                // Re-adding the same instance leaves the set unchanged; the end set on the object
                // above is what gets saved.
                mViewModel.manageModel.addOrSaveDubModels(mViewModel.currentRecordingDub);
            } else {
                mViewModel.manageModel.deleteModel(mViewModel.currentRecordingDub);
            }
            mViewModel.dubPlayController.setDubs(mViewModel.manageModel.getAllModels());
            final DubInfo dub = mViewModel.currentRecordingDub;
            // stopRecord runs off the UI thread. The path is then assigned on the UI thread to the
            // dub captured here, even if that dub was deleted as too short.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String path = mRecorder.stopRecord();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dub.path = path;
                            // Cleared only if no newer recording has replaced it while the
                            // recorder was stopping.
                            if (mViewModel.currentRecordingDub == dub) mViewModel.currentRecordingDub = null;
                            mSeekbar.reloadPeriods();
                        }
                    });

                }
            }).start();


        }
    }

    private void makeThumbnailsAndShowSeekbar() {
        final ArrayList<VideoSegmentInfo> videos = mEditParam.getSegmentInfos();
        final HashMap<String, ArrayList<String>> videoThumbMap = new HashMap<>();
        final long videoTotalLength = mVideoView.getDuration();
        final int videoCount = videos.size();

        for (VideoSegmentInfo info : videos) {
            final String filePath = info.getVideopath();
            // Share of THUMB_COUNT by segment length: a 15000 ms segment of a 60000 ms video gets
            // 5. A share that rounds down to 0 asks for 1.
            final int count = (int) ((double) THUMB_COUNT * (info.getEnd_pos() - info.getStart_pos()) / videoTotalLength);

            PPVideoEditSdk.getInstance().get_video_thumbs(filePath, 100, 100, count == 0 ? 1 : count, new ThumbResultCallack() {
                @Override
                public void result(int errcode, ArrayList<String> thumbs) {
                    // An empty result shows the error code and disables the seek bar. This segment
                    // never enters the map, so the map cannot reach videoCount and the seek bar
                    // gets no thumbnails.
                    if (null == thumbs || thumbs.size() == 0) {
                        Toast.makeText(DubbingActivity.this, "截图出错: " + errcode, Toast.LENGTH_LONG).show();
                        if (!isFinishing()) {
                            mSeekbar.setEnabled(false);
                        }
                        return;
                    }

                    if (isFinishing()) return;
                    ArrayList<String> newThumbs = new ArrayList<>();
                    // Thumbnails beyond the computed count are dropped.
                    for (int i = 0; i < thumbs.size() && i < count; i++) {
                        newThumbs.add(thumbs.get(i));
                    }
                    // Keyed by segment id, so two segments of one file count apart for the map to
                    // reach videoCount. The seek bar is filled only after every segment has
                    // reported. Thumbnails are joined in segment order, whatever order the
                    // callbacks arrive in.
                    videoThumbMap.put(info.generatedId, newThumbs);
                    if (videoThumbMap.size() == videoCount) {
                        ArrayList<String> allThumbs = new ArrayList<String>();
                        for (VideoSegmentInfo info : videos) {
                            allThumbs.addAll(videoThumbMap.get(info.generatedId));
                        }
                        mSeekbar.setThumbnails(allThumbs);
                    }

                }

                @Override
                public void progress(ArrayList<String> thumbs) {

                }
            });
        }
    }


    @Override
    protected void onDestroy() {
        // Releases the video view before the activity is torn down.
        mVideoView.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close) {
            CommonAlert.showDialog(DubbingActivity.this, getString(R.string.dubbing_cancel), "", getString(R.string.cannel), getString(R.string.ok), new AlertDialogResultCallack() {
                @Override
                public void cannel() {
                    return;
                }

                @Override
                public void ok() {
                    finish();
                }
            });
        } else if (v.getId() == R.id.confirm) {
            // Replaces the caller's dubs with this screen's set, in start order, then sends the
            // same EditParam back in the launching intent.
            mEditParam.getDubManager().setDubModels(mViewModel.manageModel.getAllModels());
            Intent data = getIntent();
            data.putExtra("editparam", mEditParam);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
