/*
 * Records a short video as a series of camera segments, each written by PPYStream to its own
 * temporary file, with the running total capped at ConstInfo.MAX_RECORD_TIMEOUT. The record button
 * flips mIsStreamingStart and calls record_toggle, which either opens a new segment or closes the
 * current one. While a segment runs, elapsed-time status callbacks and a 100 ms handler loop drive
 * the progress bar and the seconds label. The segment list, its current index and the summed time
 * are shared by the record, remove and exit paths, so these paths change them together. The
 * finished list is handed in an EditParam to FinalEditerActivity, and a result from it is passed
 * back to this activity's caller.
 */
package com.zalnera.editeruisdk.activity.record;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnera.commonsdk.AlertDialogResultCallack;
import com.zalnera.commonsdk.CommonAlert;
import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.EditOptions;
import com.zalnera.editeruisdk.EditParam;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.editer.FinalEditerActivity;
import com.zalnera.editeruisdk.activity.editer.VideoAddActivity;
import com.zalnera.editeruisdk.activity.view.RecordProgressView;
import com.zalnera.editeruisdk.utils.ConstInfo;
import com.zalnera.editeruisdk.utils.ScreenWake;
import com.zalnera.ppysdk.PPYLiveView;
import com.zalnera.ppysdk.PPYStatusListener;
import com.zalnera.ppysdk.PPYStream;
import com.zalnera.ppysdk.PPYStreamerConfig;
import com.zalnera.ppysdk.VIDEO_RESOLUTION_TYPE;

import java.io.File;
import java.util.ArrayList;

public class RecordActivity extends Activity {
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    /**
     * Kept across camera restarts: state 10 in the status listener reapplies this value to the
     * stream.
     */
    private Boolean mBeautyEnabled = true;
    private Boolean mFlashEnabled = false;

    PPYLiveView mCameraView;
    private ImageButton mCloseButton;

    private Button mBeautyButton;
    private Button mFlashButton;
    private Button mToggleButton;
    Button mRecordButton;
    Button mRemoveButton;
    Button mOkButton;
    Button mAddButton;
    PPYStream mPPYStream = new PPYStream();
    boolean mIsStreamingStart = false;
    boolean mIsInBackground = false;
    /**
     * Set in onPause to the wall-clock time of the last pause.
     */
    long mLastStopTime = 0;
    /**
     * Selects the encoder preset in InitStreamImpl; 0 and any value other than 1 or 2 both give
     * 480p at bitrate 800.
     */
    int mType = 0;
    /**
     * Length in milliseconds of the segment being recorded, or of the last one recorded, taken
     * from the status callback.
     */
    private int mLastRecordTime = 0;
    /**
     * Sum in milliseconds of all closed segments, clamped to MAX_RECORD_TIMEOUT; it excludes the
     * segment currently recording.
     */
    private int mTotalRecordTime = 0;
    ScreenWake mScreenWake = null;
    ArrayList<VideoSegmentInfo> mVideoSegmentList = new ArrayList<>();
    /**
     * Index of the newest segment in mVideoSegmentList, -1 when the list is empty; record_toggle
     * increments it as it appends, so it normally equals size minus one.
     */
    int mCurrentSegmentIndex = -1;
    boolean mIsAlreadyRecord = false;
    Handler mHandle = new Handler();
    Runnable mUpdateDataTipRunable = new Runnable() {
        @Override
        public void run() {
            // Guards against running before any segment exists, because the list lookup below
            // would fail at index -1.
            if (mCurrentSegmentIndex >= 0) {
                mProgressBar.setProgress(mLastRecordTime, mCurrentSegmentIndex);
                mVideoSegmentList.get(mCurrentSegmentIndex).setTotalmsecond(mLastRecordTime);
                long tempTotal = mTotalRecordTime;
                // Reschedules itself only while recording, so the loop ends by itself once
                // mIsStreamingStart turns false; the live label shows closed segments plus the
                // running one.
                if (mIsStreamingStart) {
                    tempTotal += mLastRecordTime;
                    mHandle.postDelayed(mUpdateDataTipRunable, 100);
                }
                // Math.floor returns a double, so 12345 ms shows as "12.0s".
                mProgressText.setText((Math.floor(tempTotal / 1000.0f)) + "s");
            }

        }
    };
    RecordProgressView mProgressBar;
    TextView mProgressText;
    PPYStatusListener mPPStatusListener = new PPYStatusListener() {
        @Override
        public void onStateChanged(final int state, final Object info) {
            // Callbacks may arrive off the main thread, so all view and field updates are moved
            // onto the UI thread.
            RecordActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(ConstInfo.TAG, "onStateChanged i=" + state);
                    // Per its log line, state 10 means the camera is ready, so the beauty setting
                    // and the flash button's availability are applied here rather than in
                    // onCreate.
                    if (state == 10) {
                        Log.d(ConstInfo.TAG, "camera init success, start stream mBeautyEnabled=" + String.valueOf(mBeautyEnabled));
                        mPPYStream.EnableBeauty(mBeautyEnabled);
                        mBeautyButton.setBackgroundResource(mBeautyEnabled ? R.drawable.bueaty_enable : R.drawable.bueaty);

                        // Without flashlight support the flag is forced off and the button
                        // disabled, so a later click cannot toggle an absent light.
                        if (!mPPYStream.IsSupportFlashlight()) {
                            mFlashEnabled = false;
                            mFlashButton.setBackgroundResource(mFlashEnabled ? R.drawable.flash_enable : R.drawable.flash);
                            mFlashButton.setEnabled(mFlashEnabled);
                        } else {
                            mFlashButton.setEnabled(true);
                        }

                    } else if (state == 15 || state == 12) {

                    } else if (state == 27) {

                    } else if (state == 28 || state == 16) {

                    } else if (state == 32) {
                        // The reported value is scaled by 100 into the milliseconds used
                        // everywhere else: for example, 25 becomes 2500.
                        mLastRecordTime = (Integer) info;
                        mLastRecordTime *= 100;
                        Log.d(ConstInfo.TAG, "onStateChanged  record time=" + ((Integer) info).intValue());
                        int tempTotal = mTotalRecordTime;
                        tempTotal += mLastRecordTime;

                        // stop recording once the maximum total length is reached
                        if (tempTotal >= ConstInfo.MAX_RECORD_TIMEOUT) {
                            // Trims the current segment so that total plus segment equals the cap
                            // exactly; flipping the flag to false makes record_toggle take its
                            // stop branch, just as a second tap on the record button would.
                            mLastRecordTime = ConstInfo.MAX_RECORD_TIMEOUT - mTotalRecordTime;
                            mIsStreamingStart = !mIsStreamingStart;
                            record_toggle();
                        }
                    } else if (state == 31) {

                    }
                }
            });

        }
    };

    private PPYStreamerConfig mVideoConfig = new PPYStreamerConfig();

    /**
     * Two-step remove state: true after the first remove click has highlighted the last segment;
     * starting a recording or pressing Ok resets it.
     */
    private boolean mIsRealyRemove = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while this screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_record);
        mScreenWake = new ScreenWake(getApplicationContext());
        initView();
        mCameraView = (PPYLiveView) findViewById(R.id.lsq_cameraView);
        mProgressBar = (RecordProgressView) findViewById(R.id.progressbar);
        mProgressText = (TextView) findViewById(R.id.progress_text);
        // The progress bar shares the millisecond scale of mLastRecordTime and mTotalRecordTime.
        mProgressBar.setMax(ConstInfo.MAX_RECORD_TIMEOUT);
        // mCameraView must be looked up before this call, because CreateStream renders into it.
        InitStream();
    }

    /**
     * Guarded by the flag, so repeated calls start the stream only once.
     */
    void StartStream() {
        if (!mIsStreamingStart) {
            mIsStreamingStart = true;
            Log.d(ConstInfo.TAG, "StartStream");
            mPPYStream.StartStream();
        }
    }

    private void StopStream() {
        if (mIsStreamingStart) {
            mIsStreamingStart = false;
            Log.d(ConstInfo.TAG, "StopStream");
            mPPYStream.StopStream();
        }
    }


    public void InitStream() {

        InitStreamImpl();

    }

    public void InitStreamImpl() {

        Log.d(ConstInfo.TAG, "InitStreamImpl init stream");

        // Starts on the rear camera.
        mVideoConfig.setDefaultFront(false);
        if (mType == 0) {
            mVideoConfig.setVideoResolution(VIDEO_RESOLUTION_TYPE.VIDEO_RESOLUTION_480P);
            mVideoConfig.setVideoBitrate(800);
        } else if (mType == 1) {
            mVideoConfig.setVideoResolution(VIDEO_RESOLUTION_TYPE.VIDEO_RESOLUTION_540P);
            mVideoConfig.setVideoBitrate(1000);
        } else if (mType == 2) {
            mVideoConfig.setVideoResolution(VIDEO_RESOLUTION_TYPE.VIDEO_RESOLUTION_720P);
            mVideoConfig.setVideoBitrate(1400);
        } else {
            mVideoConfig.setVideoResolution(VIDEO_RESOLUTION_TYPE.VIDEO_RESOLUTION_480P);
            mVideoConfig.setVideoBitrate(800);
        }
        mVideoConfig.setFrameRate(30);
        // The status listener is attached right after the stream is created; its state 10 callback
        // completes camera setup.
        mPPYStream.CreateStream(getApplicationContext(), mVideoConfig, mCameraView);
        mPPYStream.setPPYStatusListener(mPPStatusListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Request code 1 is this activity's camera request; on a grant the stream is built again,
        // otherwise a short toast is shown and no stream is created.
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                InitStreamImpl();
            } else {
                Toast.makeText(RecordActivity.this, "\u76f8\u673a\u6743\u9650\u4e0d\u591f", Toast.LENGTH_SHORT).show();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the enable call in onPause.
        mScreenWake.disable();
        Log.d(ConstInfo.TAG, "onResume");
        mPPYStream.OnResume();
        mIsInBackground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScreenWake.enable();
        mLastStopTime = System.currentTimeMillis();
        Log.d(ConstInfo.TAG, "onPause mLastStopTime=" + mLastStopTime);
        mPPYStream.OnPause();
        mIsInBackground = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(ConstInfo.TAG, "onDestroy");
        // The listener is detached before OnDestroy so that late status callbacks no longer post
        // work back to this finished activity.
        StopStream();
        mPPYStream.setPPYStatusListener(null);
        mPPYStream.OnDestroy();
    }

    private void initView() {
        mCloseButton = (ImageButton) findViewById(R.id.lsq_closeButton);
        mCloseButton.setOnClickListener(mButtonClickListener);
        mBeautyButton = (Button) findViewById(R.id.lsq_bueatyButton);
        mBeautyButton.setOnClickListener(mButtonClickListener);
        mFlashButton = (Button) findViewById(R.id.lsq_flashButton);
        mFlashButton.setOnClickListener(mButtonClickListener);
        mToggleButton = (Button) findViewById(R.id.lsq_switchcameraButton);
        mToggleButton.setOnClickListener(mButtonClickListener);
        mRecordButton = (Button) findViewById(R.id.lsq_recodeButton);
        mRecordButton.setOnClickListener(mButtonClickListener);
        mRemoveButton = (Button) findViewById(R.id.lsq_removeButton);
        mRemoveButton.setOnClickListener(mButtonClickListener);
        mOkButton = (Button) findViewById(R.id.lsq_okButton);
        mOkButton.setOnClickListener(mButtonClickListener);
        mAddButton = (Button) findViewById(R.id.lsq_addButton);
        mAddButton.setOnClickListener(mButtonClickListener);

        // Sets the add button's initial visibility from the options while the segment list is
        // still empty.
        updateAddButtonShown();
    }

    private void updateAddButtonShown() {
        boolean enableEdit = false;
        // Importing a local file is offered only when edit options allow both editing and local
        // files, and only before any segment is recorded.
        if (EditOptions.getInstance().isEnableEdit() && EditOptions.getInstance().isIncludeAddLocalFile()) {
            enableEdit = true;
        }

        if (enableEdit) {
            enableEdit = mVideoSegmentList.isEmpty();
        }
        mAddButton.setVisibility(enableEdit ? View.VISIBLE : View.GONE);

    }

    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mCloseButton) {
                exit();
            } else if (view == mBeautyButton) {
                mBeautyEnabled = !mBeautyEnabled;
                mPPYStream.EnableBeauty(mBeautyEnabled);
                mBeautyButton.setBackgroundResource(mBeautyEnabled ? R.drawable.bueaty_enable : R.drawable.bueaty);
            } else if (view == mFlashButton) {
                mFlashEnabled = !mFlashEnabled;
                mPPYStream.setFlashLightState(mFlashEnabled);
                mFlashButton.setBackgroundResource(mFlashEnabled ? R.drawable.flash_enable : R.drawable.flash);
            } else if (view == mToggleButton) {
                mPPYStream.SwitchCamera();
            } else if (view == mRecordButton) {
                // The flag is flipped before record_toggle, which reads it to decide between
                // starting and stopping a segment.
                mIsStreamingStart = !mIsStreamingStart;
                record_toggle();
            } else if (view == mRemoveButton) {

                // first click selects the last segment, second click removes it
                if (mIsRealyRemove) {
                    // Second click: the last segment's length leaves the total, then its bar and
                    // entry are dropped, keeping index, list and bar aligned.
                    mTotalRecordTime -= mVideoSegmentList.get(mCurrentSegmentIndex).getTotalmsecond();
                    mProgressBar.removeLastProgress();
                    mVideoSegmentList.remove(mCurrentSegmentIndex);
                    mCurrentSegmentIndex--;
                    mIsRealyRemove = false;
                    // Unlike the live label this is not floored, so 8500 ms shows as "8.5s".
                    mProgressText.setText((mTotalRecordTime / 1000.0f) + "s");
                    // Ok needs at least one segment and more than 10000 ms in total: exactly 10000
                    // leaves it disabled, 10100 enables it.
                    mOkButton.setEnabled(mVideoSegmentList.isEmpty() || mTotalRecordTime <= 10000 ? false : true);
                    updateAddButtonShown();
                    mRemoveButton.setVisibility(mVideoSegmentList.isEmpty() ? View.GONE : View.VISIBLE);
                } else {
                    // First click only highlights the last segment as a confirmation step; nothing
                    // is deleted yet.
                    mProgressBar.setSelectLastProgress(true);
                    mIsRealyRemove = true;
                }
            } else if (view == mOkButton) {
                // Clears any pending remove selection before leaving for the editor.
                mProgressBar.setSelectLastProgress(false);
                mIsRealyRemove = false;
                Intent intent = new Intent(RecordActivity.this, FinalEditerActivity.class);
                intent.putExtra("editparam", new EditParam(mVideoSegmentList));
                startActivityForResult(intent, ConstInfo.VIDEO_FINAL_EDITER_RESULT);
            } else if (view == mAddButton) {
                Intent intent = new Intent(RecordActivity.this, VideoAddActivity.class);
                // An empty EditParam is passed because no segment has been recorded when this
                // button is visible.
                intent.putExtra("editparam", new EditParam());

                startActivityForResult(intent, ConstInfo.VIDEO_FINAL_EDITER_RESULT);
            }

        }
    };

    private void exit() {
        // With nothing recorded the screen closes at once; otherwise a dialog asks first, and on
        // Ok it deletes each segment file and resets the list, index, times and progress bar while
        // staying on this screen.
        if (mTotalRecordTime > 0) {
            CommonAlert.showDialog(RecordActivity.this, RecordActivity.this.getString(R.string.exit_shortvideo_tip), "", RecordActivity.this.getString(R.string.cannel), RecordActivity.this.getString(R.string.ok), new AlertDialogResultCallack() {
                @Override
                public void ok() {
                    // A segment still recording is stopped first, so nothing records into the
                    // cleared list.
                    StopStream();
                    mRecordButton.setBackgroundResource(R.drawable.record_click);
                    mProgressText.setCompoundDrawables(null, null, null, null);
                    for (VideoSegmentInfo info : mVideoSegmentList) {
                        File file = new File(info.getVideopath());
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    mVideoSegmentList.clear();
                    mCurrentSegmentIndex = -1;
                    mOkButton.setVisibility(View.VISIBLE);
                    mOkButton.setEnabled(mVideoSegmentList.isEmpty() || mTotalRecordTime <= 10000 ? false : true);
                    updateAddButtonShown();
                    mRemoveButton.setVisibility(mVideoSegmentList.isEmpty() ? View.GONE : View.VISIBLE);
                    mTotalRecordTime = 0;
                    mLastRecordTime = 0;
                    mProgressBar.removeAllProgress();
                    mProgressText.setText((mLastRecordTime / 1000.0f) + "s");
                }

                @Override
                public void cannel() {

                }
            });
        } else {
            finish();
        }
    }

    /**
     * Start branch: opens a new segment by appending a fresh temporary path with length 0,
     * pointing the stream at it and starting the 100 ms label loop. Stop branch: adds the
     * segment's length to the total, stops the stream and restores the buttons.
     */
    private void record_toggle() {
        if (mIsStreamingStart) {
            mIsAlreadyRecord = true;
            // Incremented alongside the add below so the index stays on the new last entry.
            mCurrentSegmentIndex++;
            mLastRecordTime = 0;
            String videopath = ConstInfo.get_temp_video_filepath();
            // The publish target must be set before StartStream so that this segment records into
            // its own file.
            mPPYStream.setPublishUrl(videopath);
            mVideoSegmentList.add(new VideoSegmentInfo(videopath, 0));
            mPPYStream.StartStream();
            mAddButton.setVisibility(View.GONE);
            mRemoveButton.setVisibility(View.GONE);
            mOkButton.setVisibility(View.GONE);
            mHandle.postDelayed(mUpdateDataTipRunable, 100);
            mProgressBar.setSelectLastProgress(false);
            mProgressText.setCompoundDrawablesWithIntrinsicBounds(RecordActivity.this.getResources().getDrawable(R.drawable.record_tip), null, null, null);
            mIsRealyRemove = false;

        } else {
            // Clamped so that a segment trimmed by the state 32 handler, or any overshoot, cannot
            // push the total past the cap.
            mTotalRecordTime += mLastRecordTime;
            mTotalRecordTime = mTotalRecordTime > ConstInfo.MAX_RECORD_TIMEOUT ? ConstInfo.MAX_RECORD_TIMEOUT : mTotalRecordTime;

            // Removal is delayed 100 ms so a queued label update can still write this segment's
            // final length into the list and the bar.
            mHandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHandle.removeCallbacks(mUpdateDataTipRunable);
                }
            }, 100);

            mPPYStream.StopStream();
            mOkButton.setVisibility(View.VISIBLE);
            mOkButton.setEnabled(mVideoSegmentList.isEmpty() || mTotalRecordTime <= 10000 ? false : true);
            updateAddButtonShown();
            mRemoveButton.setVisibility(mVideoSegmentList.isEmpty() ? View.GONE : View.VISIBLE);
            mProgressText.setCompoundDrawables(null, null, null, null);
            // Posted to run after the current click or callback finishes; it fills the segment's
            // size and cover image from the encoder's target size.
            mHandle.post(new Runnable() {
                @Override
                public void run() {
                    VideoSegmentInfo segmentInfo = mVideoSegmentList.get(mCurrentSegmentIndex);
                    segmentInfo.setWidth(mVideoConfig.getVideoTargetSize().width);
                    segmentInfo.setHeight(mVideoConfig.getVideoTargetSize().height);
                    segmentInfo.setImgpath(ConstInfo.get_cover_image_file(segmentInfo.getVideopath(), segmentInfo.getWidth(), segmentInfo.getHeight()));
                    // Reaching the cap opens the editor automatically with every segment, with no
                    // need to press Ok.
                    if (mTotalRecordTime >= ConstInfo.MAX_RECORD_TIMEOUT) {
                        Intent intent = new Intent(RecordActivity.this, FinalEditerActivity.class);
                        intent.putExtra("editparam", new EditParam(mVideoSegmentList));
                        startActivityForResult(intent, ConstInfo.VIDEO_FINAL_EDITER_RESULT);
                    }
                }
            });
        }
        // The button's image shows pause while recording and the record icon otherwise.
        mRecordButton.setBackgroundResource(mIsStreamingStart ? R.drawable.record_pause : R.drawable.record_click);

    }

    @Override
    public void onBackPressed() {
        // Back follows the same confirmation path as the close button.
        exit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This checks the result code, not the request code; when the editor returns that code
        // with data, a copy of its intent becomes this activity's result and the screen closes.
        if (resultCode == ConstInfo.VIDEO_FINAL_EDITER_RESULT) {
            if (data != null) {
                Intent intent = new Intent(data);
                this.setResult(ConstInfo.VIDEO_FINAL_EDITER_RESULT, intent);
                finish();
            }

        }
    }
}
