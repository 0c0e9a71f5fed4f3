/*
 * Runs the last editing screen before publishing. It reads an EditParam from the launching intent
 * and previews it in MyVideoView, with subtitles and dubbing kept in step with playback. It also
 * shows a tool strip that opens child editing activities, each given the current EditParam.
 * onActivityResult folds each child's returned EditParam back into mEditParam and reloads the
 * preview. Publishing sends segments, music, dubs, subtitles and filters to
 * PPVideoEditSdk.mergeVideo, then returns an EditResult to the caller. The shared mIsMergeRunning
 * flag blocks tool clicks, the close button and back presses while a merge is running.
 */
package com.zalnera.editeruisdk.activity.editer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnera.commonsdk.AlertDialogResultCallack;
import com.zalnera.commonsdk.CommonAlert;
import com.zalnera.editersdk.MergeParams;
import com.zalnera.editersdk.PPVideoEditSdk;
import com.zalnera.editersdk.ProcessResultCallack;
import com.zalnera.editersdk.SubtitleInfo;
import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.EditOptions;
import com.zalnera.editeruisdk.EditParam;
import com.zalnera.editeruisdk.EditResult;
import com.zalnera.editeruisdk.PPVideoEditUISdkImpl;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.dub.DubManagerModel;
import com.zalnera.editeruisdk.activity.dub.DubViewModel;
import com.zalnera.editeruisdk.activity.dub.DubbingActivity;
import com.zalnera.editeruisdk.activity.filter.VideoFilterActivity;
import com.zalnera.editeruisdk.activity.subtitle.CreateTimeComparator;
import com.zalnera.editeruisdk.activity.subtitle.SubtitleManageModel;
import com.zalnera.editeruisdk.activity.subtitle.SubtitleModifyActivity;
import com.zalnera.editeruisdk.activity.subtitle.SubtitleViewModel;
import com.zalnera.editeruisdk.activity.subtitle.SubtitleViewsStatus;
import com.zalnera.editeruisdk.activity.view.MyProgressView;
import com.zalnera.editeruisdk.activity.view.MyVideoView;
import com.zalnera.editeruisdk.activity.view.horizontalscrollview.HorizontalScrollViewAdapter;
import com.zalnera.editeruisdk.activity.view.horizontalscrollview.MyHorizontalScrollView;
import com.zalnera.editeruisdk.activity.view.subtitles.VideoSubtitlesRevealView;
import com.zalnera.editeruisdk.utils.ConstInfo;
import com.zalnera.editeruisdk.utils.DubPlayController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

public class FinalEditerActivity extends Activity {

    private static final String TAG = "FinalEditerActivity";
    Handler mHandler = new Handler();
    Handler mHandle = new Handler();

    MyVideoView mVideoView;
    HorizontalScrollViewAdapter mHorizontalScrollViewAdapter;
    MyHorizontalScrollView mMyHorizontalScrollView;
    /**
     * Set true just before mergeVideo is called and false when its result arrives.
     */
    boolean mIsMergeRunning = false;
    private MyProgressView mUploadProgressView;
    private int mAudioPercent = 0;
    /**
     * Read from the "editparam" extra in onCreate; every later step dereferences it without a null
     * check, so callers must supply it. Child results either replace it whole or overwrite parts
     * of it.
     */
    EditParam mEditParam = null;
    /**
     * Holds the data string from a successful merge so the delayed runnable can wrap it in an
     * EditResult.
     */
    String mPlayUrl;
    private TextView lsq_publish;
    ImageButton lsq_closeButton;
    TextView msg_tip;

    private SubtitleViewModel mSubtitleControllerModel;
    private VideoSubtitlesRevealView mSubtitleView;
    private DubViewModel mDubControllerModel;
    private TextView textview_video_duration;



    /**
     * Round-trips the "isAllCheck" extra with VideoEditActivity: it is sent on launch and read
     * back on VIDEO_EDIT_RESULT, defaulting to false.
     */
    private boolean isAllCheckFromSpeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_KEEP_SCREEN_ON keeps the display awake while this window is visible, which covers
        // long merges with no user input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.activity_final_editer);

        Log.d(TAG, ">> onCreate >> ");

        msg_tip = (TextView) findViewById(R.id.msg_tip);

        mEditParam = (EditParam) getIntent().getSerializableExtra("editparam");

        show_tip();


        mUploadProgressView = (MyProgressView) findViewById(R.id.upload_progress);
        // This text is replaced with the merge string in merger_video before the view is made
        // visible.
        mUploadProgressView.setProgressTip("视频上传中...");

        lsq_publish = (TextView) findViewById(R.id.lsq_publish);
        lsq_publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The duration is checked again at click time because child editors may have
                // changed the segments since onCreate. Above 300000, only a tip dialog with empty
                // callbacks is shown and no merge starts.
                long duration = ConstInfo.getVideoDuration(mEditParam.getSegmentInfos());
                if (duration > 300000) {
                    CommonAlert.showTipDialog(FinalEditerActivity.this, getString(R.string.max_upload_video_duration), "", "", new AlertDialogResultCallack() {
                        @Override
                        public void ok() {

                        }

                        @Override
                        public void cannel() {

                        }
                    });
                } else {
                    merger_video();
                }
            }
        });

        mMyHorizontalScrollView = (MyHorizontalScrollView) findViewById(R.id.video_editer);
        // Each entry pairs a drawable id with its label, and list order sets the strip positions.
        // For example, with filters disabled, position 0 is the edit entry. The click handler
        // dispatches on the drawable id, so positions that shift with the options still map
        // correctly.
        final ArrayList<Pair<Integer, String>> keyValue = new ArrayList<>();
        if (!EditOptions.getInstance().isIncludeFilter()) {
        } else {
            keyValue.add(new Pair(R.drawable.video_filter, "滤镜"));
        }
        if (!EditOptions.getInstance().isIncludeEdit()) {
        } else {
            keyValue.add(new Pair(R.drawable.video_edit, "镜头编辑"));
        }
        if (!EditOptions.getInstance().isIncludeEffect()) {
        } else {
            keyValue.add(new Pair(R.drawable.video_effect, "特效"));
        }
        if (!EditOptions.getInstance().isIncludeSubtext()) {
        } else {
            keyValue.add(new Pair(R.drawable.video_subtext, "字幕"));
        }
        if (!EditOptions.getInstance().isIncludeTranslation()) {
        } else {
            keyValue.add(new Pair(R.drawable.video_translation, "转场"));
        }
        if (!EditOptions.getInstance().isIncludeAudio()) {
        } else {
            keyValue.add(new Pair(R.drawable.video_audio, "配乐"));
        }
        if (!EditOptions.getInstance().isIncludeVoice()) {
        } else {
            keyValue.add(new Pair(R.drawable.video_voice, "配音"));
        }

        mHorizontalScrollViewAdapter = new HorizontalScrollViewAdapter(this, keyValue);


        mMyHorizontalScrollView.setOnItemClickListener(new MyHorizontalScrollView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {

                Log.d(ConstInfo.TAG, "mMyHorizontalScrollView click position=" + position);
                // Positions outside the list are ignored instead of throwing from get.
                if (position < 0 || position > keyValue.size() - 1) {
                    return;
                }
                // Child editors are not opened during a merge, which reads mEditParam.
                if (mIsMergeRunning) {
                    return;
                }
                final Pair<Integer, String> data = keyValue.get(position);
                // data.first is an Integer; comparing it with an int resource id unboxes it, so
                // values are compared, not references. The effect and transition entries have no
                // branch and fall through to the toast.
                if (data.first == R.drawable.video_edit) {
                    Intent intent = new Intent(FinalEditerActivity.this, VideoEditActivity.class);
                    intent.putExtra("editparam", mEditParam);
                    intent.putExtra("isAllCheck", isAllCheckFromSpeed);
                    startActivityForResult(intent, ConstInfo.VIDEO_EDIT_RESULT);
                } else if (data.first == R.drawable.video_audio) {
                    Intent intent = new Intent(FinalEditerActivity.this, VideoVoiceActivity.class);
                    intent.putExtra("editparam", mEditParam);
                    startActivityForResult(intent, ConstInfo.AUDIO_ADD_RESULT);
                } else if (data.first == R.drawable.video_subtext) {
                    Intent intent = new Intent(FinalEditerActivity.this, SubtitleModifyActivity.class);
                    intent.putExtra("editparam", mEditParam);
                    startActivityForResult(intent, ConstInfo.SUBTITLE_EDIT_REQUEST);
                } else if (data.first == R.drawable.video_filter) {
                    Intent intent = new Intent(FinalEditerActivity.this, VideoFilterActivity.class);
                    intent.putExtra("editparam", mEditParam);
                    startActivityForResult(intent, ConstInfo.VIDEO_FILTER_REQUEST);
                } else if (data.first == R.drawable.video_voice) {
                    Intent intent = new Intent(FinalEditerActivity.this, DubbingActivity.class);
                    intent.putExtra("editparam", mEditParam);
                    startActivityForResult(intent, ConstInfo.VIDEO_DUBBING_REQUEST);
                } else {
                    Toast.makeText(FinalEditerActivity.this.getApplicationContext(), "敬请期待", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mMyHorizontalScrollView.initDatas(mHorizontalScrollViewAdapter);


        lsq_closeButton = (ImageButton) findViewById(R.id.lsq_closeButton);
        lsq_closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsMergeRunning) {
                    return;
                }
                finish();
            }
        });

        mVideoView = (MyVideoView) findViewById(R.id.video_view);
        mVideoView.isNeedShowProgressBar(false);
        mVideoView.isNeedShowSeekBar(true);
        // Builds playback from the segment list; onActivityResult calls release and prepare again
        // whenever the segments change.
        mVideoView.prepare(mEditParam);

        mVideoView.setOnVideoListener(new MyVideoView.OnVideoListener() {

            @Override
            public void sourceChange(int playPos) {
                Log.d(TAG, ">> sourceChange >> "
                        + "playPos:" + playPos + ","
                        + "speed:" + mEditParam.getSegmentInfos().get(playPos).getSpeed());
                mVideoView.setPlayRate(mEditParam.getSegmentInfos().get(playPos).getSpeed());
                int validDuration = 0;
                int currentPosition = 0;
                for (int i = 0; i < mEditParam.getSegmentInfos().size(); i++) {
                    VideoSegmentInfo segInfo = mEditParam.getSegmentInfos().get(i);
                    if (segInfo.getType() == 0) {
                        validDuration += (ConstInfo.formatDurationIntValue(segInfo.getEnd_pos() - segInfo.getStart_pos()) * 1000);
                        if (i < playPos)
                        currentPosition += (ConstInfo.formatDurationIntValue(segInfo.getEnd_pos() - segInfo.getStart_pos()) * 1000);
                    }
                }
                Log.d(TAG, ">> sourceChange >> "
                + "validDuration:" + validDuration + ","
                + "currentPosition:" + currentPosition);
                mVideoView.setTextViewVideoDuration(currentPosition,validDuration);
            }
        });

        mSubtitleControllerModel = new SubtitleViewModel();
        mSubtitleControllerModel.initHandler(FinalEditerActivity.this);
        // The subtitle manager is shared by reference with mEditParam. When it is absent, a new
        // one is created and attached, so merger_video can call getSubtitleManager without a null
        // check.
        mSubtitleControllerModel.manageModel = mEditParam.getSubtitleManager();
        if (mSubtitleControllerModel.manageModel == null) {
            mSubtitleControllerModel.manageModel = new SubtitleManageModel();
            mEditParam.setSubtitleManager(mSubtitleControllerModel.manageModel);
        }
        mSubtitleView = (VideoSubtitlesRevealView) findViewById(R.id.subtitle_view);
        // The model holds the views through weak references, so it does not keep them alive past
        // the activity.
        mSubtitleControllerModel.subtitleReviewView = new WeakReference<>(mSubtitleView);
        mSubtitleControllerModel.videoView = new WeakReference<>(mVideoView);
        mSubtitleView.setViewControllerModel(mSubtitleControllerModel);
        // Subtitles are display-only here; editing them happens in SubtitleModifyActivity.
        mSubtitleControllerModel.setAllStatus(SubtitleViewsStatus.DisplayOnly);

        // Width and height are only known after layout, so the model receives the view size 300 ms
        // later instead of inside onCreate.
        mSubtitleView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSubtitleControllerModel.initReviewWidthHeight(mSubtitleView.getWidth(), mSubtitleView.getHeight());
            }
        }, 300);


        mDubControllerModel = new DubViewModel();
        mDubControllerModel.videoView = new WeakReference<MyVideoView>(mVideoView);
        // A new DubManagerModel is given the model list from EditParam's dub manager, which must
        // be non-null. The play controller below gets the same list.
        mDubControllerModel.manageModel = new DubManagerModel();
        mDubControllerModel.manageModel.setDubModels(mEditParam.getDubManager().getAllModels());
        mDubControllerModel.initHandler(FinalEditerActivity.this);
        mDubControllerModel.dubPlayController = new DubPlayController();
        mDubControllerModel.dubPlayController.setDubs(mEditParam.getDubManager().getAllModels());


    }


    private void show_tip() {
        // Uses the same 300000 threshold as the publish button, so the warning tip and the blocked
        // merge agree.
        long duration = ConstInfo.getVideoDuration(mEditParam.getSegmentInfos());
        if (duration > 300000) {
            msg_tip.setVisibility(View.VISIBLE);
        } else {
            msg_tip.setVisibility(View.GONE);
        }
    }


    private void merger_video() {

        // Disabling publish stops repeated taps from starting a second merge. It is re-enabled
        // only when a failed merge is cancelled; retry calls this method again, which disables it
        // again.
        lsq_publish.setEnabled(false);
        mVideoView.pause();
        // Video playback and dub sync stop before the merge so the preview does not keep playing
        // underneath the progress view.
        mDubControllerModel.stopPlayingVideoTimeSynchronise();

        mVideoView.setPlayButtonShown(false);

        mUploadProgressView.setProgressTip(getString(R.string.merge_video_process));
        mUploadProgressView.setVisibility(View.VISIBLE);

        // The preview's duration is handed to the subtitle manager before its subtitles are copied
        // into params.
        long totalLength = mVideoView.getDuration();

        mEditParam.getSubtitleManager().removeTimePeriodSubtitles(totalLength);

        SortedSet<SubtitleInfo> sortedset = new TreeSet<>(new CreateTimeComparator());
        sortedset.addAll(mEditParam.getSubtitleManager().getSubtitles());

        // Set before the merge call so the tool strip, the close button and back are blocked from
        // here until the result callback clears it.
        mIsMergeRunning = true;

        MergeParams params = new MergeParams();

        // The segment list and the dub list are passed as the same objects EditParam holds, not
        // copies.
        params.videos = mEditParam.getSegmentInfos();
        for (VideoSegmentInfo seg : params.videos) {
            Log.d(TAG, ">> merger_video >> "+seg.toString());
        }
        // The second argument is 100 minus the stored audio volume; for example, a stored volume
        // of 30 passes 70.
        params.setBackgroundMusic(mEditParam.getAudioInfo(), 100 - mEditParam.getAudioVolume());
        params.setVideoParams(640, 640, 3000);
        params.dubInfos = mEditParam.getDubManager().getAllModels();
        // Subtitles go into a new ArrayList, so params holds its own list of the same SubtitleInfo
        // objects.
        params.subtitleInfos = new ArrayList<>(mEditParam.getSubtitleManager().getSubtitles());
        params.filterFilesPath = PPVideoEditUISdkImpl.mFilterCachePath;


        PPVideoEditSdk.getInstance().mergeVideo(params, new ProcessResultCallack() {
            @Override
            public void progress(int progress) {
                Log.d(ConstInfo.TAG, "merge_video file progress=" + progress);
                // Progress values are forwarded unchanged to the progress view.
                mUploadProgressView.setProgress(progress);
            }

            @Override
            public void result(int errcode, String data) {
                mUploadProgressView.setVisibility(View.GONE);
                Log.d(ConstInfo.TAG, "merge_video file result data=" + errcode);
                // The flag is cleared before branching, so on failure the dialog's buttons, back
                // and the tool strip work again.
                mIsMergeRunning = false;
                if (errcode == 0) {
                    mPlayUrl = data;
                    // On success, the result is delivered after 1000 ms: an EditResult with the
                    // returned data under EditResult.PARAM_NAME and result code
                    // VIDEO_FINAL_EDITER_RESULT, after which the activity finishes.
                    mHandle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            EditResult result = new EditResult(mPlayUrl);
                            intent.putExtra(EditResult.PARAM_NAME, result);
                            setResult(ConstInfo.VIDEO_FINAL_EDITER_RESULT, intent);
                            finish();
                        }
                    }, 1000);
                } else {
                    // On failure, retry re-runs merger_video from the start, showing the progress
                    // view and disabling publish again. Cancel only re-enables publish.
                    CommonAlert.showDialog(FinalEditerActivity.this, getString(R.string.merge_shortvideo_failed), "", getString(R.string.cannel), getString(R.string.retry), new AlertDialogResultCallack() {
                        @Override
                        public void ok() {
                            merger_video();
                        }

                        @Override
                        public void cannel() {
                            // Publish can start a new merge again.
                            lsq_publish.setEnabled(true);
                        }
                    });
                }
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, ">> onResume >> ");
        // Resumes the preview and restarts both sync loops. The subtitle loop is stopped before it
        // is started, so a running loop is restarted rather than started a second time.
        mVideoView.resume();
        mDubControllerModel.startPlayingVideoTimeSynchronise();
        mSubtitleControllerModel.stopPlayingVideoTimeSynchronise();
        mSubtitleControllerModel.startPlayingVideoTimeSynchronise();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(ConstInfo.TAG, "FinalEditerActivity onPause");
        // Pausing mirrors onResume: the video pauses and both sync loops stop while the activity
        // is not in front.
        mVideoView.pause();
        mDubControllerModel.stopPlayingVideoTimeSynchronise();
        mSubtitleControllerModel.stopPlayingVideoTimeSynchronise();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(ConstInfo.TAG, "FinalEditerActivity onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(ConstInfo.TAG, "FinalEditerActivity onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(ConstInfo.TAG, "FinalEditerActivity onDestroy");
        // Releases the player and the subtitle model created in onCreate.
        mVideoView.release();
        mSubtitleControllerModel.release();
    }

    @Override
    public void onBackPressed() {
        Log.d(ConstInfo.TAG, "onBackPressed");
        // Back presses are ignored during a merge, matching the close button.
        if (mIsMergeRunning) {
            return;
        }
        super.onBackPressed();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Result code 2 from any request replaces the whole mEditParam and reloads the preview.
        // Because it is checked first, it takes precedence over the request-specific branches
        // below.
        if (resultCode == 2 && data != null) {

            mEditParam = (EditParam) data.getSerializableExtra("editparam");

            if (mVideoView != null && mEditParam != null) {
                mVideoView.release();
                mVideoView.prepare(mEditParam);
            }

            show_tip();
        } else if (requestCode == ConstInfo.SUBTITLE_EDIT_REQUEST && resultCode == Activity.RESULT_OK && data != null) {

            EditParam editparam = (EditParam) data.getSerializableExtra("editparam");
            // Only the subtitle manager is taken from the child's EditParam. The display model is
            // pointed at that same manager so the overlay shows the edited subtitles.
            mEditParam.setSubtitleManager(editparam.getSubtitleManager());
            mSubtitleControllerModel.manageModel = editparam.getSubtitleManager();

        } else if (requestCode == ConstInfo.VIDEO_EDIT_RESULT && data != null) {

            // This branch has no RESULT_OK check; any result with data is applied. Only the
            // segment list is copied, and the player is released and prepared so playback uses the
            // new segments and speeds.
            mVideoView.pause();
            EditParam editparam = (EditParam) data.getSerializableExtra("editparam");
            ArrayList<VideoSegmentInfo> segmentInfos = editparam.getSegmentInfos();
            mEditParam.setSegmentInfos(segmentInfos);
            isAllCheckFromSpeed = data.getBooleanExtra("isAllCheck", false);
            mVideoView.release();
            mVideoView.prepare(mEditParam);

        } else if (requestCode == ConstInfo.VIDEO_FILTER_REQUEST && resultCode == Activity.RESULT_OK && data != null) {

            EditParam editparam = (EditParam) data.getSerializableExtra("editparam");
            // Only the segments, which carry the filter choice, are replaced before the preview is
            // prepared again.
            mEditParam.setSegmentInfos(editparam.getSegmentInfos());
            mVideoView.prepare(mEditParam);

        } else if (requestCode == ConstInfo.VIDEO_DUBBING_REQUEST && resultCode == Activity.RESULT_OK && data != null) {

            EditParam editparam = (EditParam) data.getSerializableExtra("editparam");
            // Both the dub manager and the play controller's list are replaced so preview playback
            // uses the dubs recorded in DubbingActivity.
            mEditParam.setDubManager(editparam.getDubManager());
            mDubControllerModel.manageModel = editparam.getDubManager();
            mDubControllerModel.dubPlayController.setDubs(editparam.getDubManager().getAllModels());

        }
        // Runs after every result, including unmatched ones. Dub sync is restarted so it picks up
        // any replaced models or player.
        mDubControllerModel.stopPlayingVideoTimeSynchronise();
        mDubControllerModel.startPlayingVideoTimeSynchronise();

    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // When focus is gained, the player's measured and laid-out sizes and the screen density
        // are only logged; no layout is changed.
        if (hasFocus) {
            int measuredHeight = mVideoView.getMeasuredHeight();
            int measuredWidth = mVideoView.getMeasuredWidth();
            int height = mVideoView.getHeight();
            int width = mVideoView.getWidth();

            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            int densityDpi = metric.densityDpi;

            Log.d(TAG, "onWindowFocusChanged "
            + "measuredHeight:"+measuredHeight+","
            + "measuredWidth:"+measuredWidth+","
            + "height:"+height+","
            + "width:"+width+","
            + "densityDpi:"+densityDpi);


        }
    }
}
