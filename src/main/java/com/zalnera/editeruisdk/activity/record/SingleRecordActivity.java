/*
 * Runs a one-segment camera recording screen. onCreate configures the stream and binds it to the
 * camera view, the record button starts and stops writing to a temporary video file, and the
 * finished segment goes to VideoCutActivity. The stream's status listener updates the shared
 * mTotalRecordTime, which drives the progress bar and text through a 100 ms handler loop and
 * forces a stop at the five-minute limit. mIsStreamingStart is flipped before record_toggle() is
 * called, and record_toggle() reads it as the wanted state. When the cut screen returns, the
 * trimmed segment is registered with the media store and handed back to this activity's caller.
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
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.editer.VideoCutActivity;
import com.zalnera.editeruisdk.activity.view.RecordProgressView;
import com.zalnera.editeruisdk.utils.ConstInfo;
import com.zalnera.editeruisdk.utils.ScreenWake;
import com.zalnera.editeruisdk.utils.VideoScanLoader;
import com.zalnera.ppysdk.PPYLiveView;
import com.zalnera.ppysdk.PPYStatusListener;
import com.zalnera.ppysdk.PPYStream;
import com.zalnera.ppysdk.PPYStreamerConfig;
import com.zalnera.ppysdk.VIDEO_RESOLUTION_TYPE;

public class SingleRecordActivity extends Activity {

    /**
     * Beauty starts on; it is applied to the stream once state 10 arrives and is toggled by the
     * beauty button.
     */
    private Boolean mBeautyEnabled = true;
    /**
     * Flash starts off; it is forced off again when state 10 reports no flashlight support.
     */
    private Boolean mFlashEnabled = false;

    PPYLiveView mCameraView;
    private Button mBeautyButton;
    private Button mFlashButton;
    private ImageButton mCloseButton;
    private Button mToggleButton;
    Button mRecordButton;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    /**
     * Created with the activity but only usable after CreateStream in InitStreamImpl binds it to
     * the config and camera view.
     */
    PPYStream mPPYStream = new PPYStream();
    /**
     * True while a recording is wanted; the record button and the time limit flip it before
     * record_toggle(), and the progress loop keeps rescheduling only while it is true.
     */
    boolean mIsStreamingStart = false;
    boolean mIsInBackground = false;
    /**
     * Wall-clock time of the last onPause, in milliseconds.
     */
    long mLastStopTime = 0;
    RecordProgressView mProgressBar; //录制进度条
    TextView mProgressText; //进度标题显示
    int mType = 0; //视频质量

    /**
     * In milliseconds; it is also the progress bar's maximum, so a full bar means the limit has
     * been reached.
     */
    private final int MAX_RECORD_TIMEOUT = 300000; //最长5分钟
    /**
     * Recorded length in milliseconds, taken from the stream's state 32 callbacks and reset to 0
     * when a new recording starts.
     */
    private int mTotalRecordTime = 0;
    ScreenWake mScreenWake = null;
    //采集分段视频内容
    VideoSegmentInfo mVideoSegment = new VideoSegmentInfo();
    /**
     * Set once the first recording starts and never cleared here.
     */
    boolean mIsAlreadyRecord = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on and the lock screen dismissed while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_single_record);
        mScreenWake = new ScreenWake(getApplicationContext());
        initView();
        mCameraView = (PPYLiveView) findViewById(R.id.lsq_cameraView);
        mProgressBar = (RecordProgressView) findViewById(R.id.progressbar);
        mProgressText = (TextView) findViewById(R.id.progress_text);
        // Uses the same millisecond scale as mTotalRecordTime, so 150000 ms fills half the bar.
        mProgressBar.setMax(MAX_RECORD_TIMEOUT);
        // Runs after the views are found because CreateStream needs mCameraView.
        InitStream();
    }

    void StartStream() {
        if(!mIsStreamingStart){
            mIsStreamingStart = true;
            Log.d(ConstInfo.TAG, "StartStream");
            mPPYStream.StartStream();
        }
    }

    /**
     * The flag guard makes repeated calls harmless; onDestroy relies on this to stop a recording
     * that is still running.
     */
    private void StopStream() {
        if(mIsStreamingStart) {
            mIsStreamingStart = false;
            Log.d(ConstInfo.TAG, "StopStream");
            mPPYStream.StopStream();
        }
    }

    public void InitStream(){
        InitStreamImpl();
    }

    Handler mHandle = new Handler();
    /**
     * Copies mTotalRecordTime to the bar and text every 100 ms. It reschedules itself only while
     * mIsStreamingStart is true, so after a stop it runs once more and then ends.
     */
    Runnable mUpdateDataTipRunable = new Runnable() {
        @Override
        public void run() {
            mProgressBar.setProgress(mTotalRecordTime,0);
            if (mIsStreamingStart) {
                mHandle.postDelayed(mUpdateDataTipRunable, 100);
            }
            //使进度的数据秒和进度条的时间一致
            mProgressText.setText(Math.ceil((mTotalRecordTime/1000.0f)) + "s");
        }
    };


    /**
     * Builds the stream from mType: 0 gives 480P at bitrate 800, 1 gives 540P at 1000, 2 gives
     * 720P at 1400, and any other value falls back to 480P at 800. The frame rate is 30 in every
     * case. mVideoConfig is a field initialiser, so it already exists here even though it is
     * declared further down.
     */
    public void InitStreamImpl(){
        Log.d(ConstInfo.TAG, "InitStreamImpl init stream");
        mVideoConfig.setDefaultFront(false);
        if (mType == 0) {
            mVideoConfig.setVideoResolution(VIDEO_RESOLUTION_TYPE.VIDEO_RESOLUTION_480P);
            mVideoConfig.setVideoBitrate(800);
        } else if (mType == 1) {
            mVideoConfig.setVideoResolution(VIDEO_RESOLUTION_TYPE.VIDEO_RESOLUTION_540P);
            mVideoConfig.setVideoBitrate(1000);
        } else if (mType == 2) { //ultra profile for the best quality
            mVideoConfig.setVideoResolution(VIDEO_RESOLUTION_TYPE.VIDEO_RESOLUTION_720P);
            mVideoConfig.setVideoBitrate(1400);
        }else{
            mVideoConfig.setVideoResolution(VIDEO_RESOLUTION_TYPE.VIDEO_RESOLUTION_480P);
            mVideoConfig.setVideoBitrate(800);
        }
        mVideoConfig.setFrameRate(30);
        // The config must be complete before this call; the listener is attached right after it.
        mPPYStream.CreateStream(getApplicationContext(), mVideoConfig, mCameraView);
        mPPYStream.setPPYStatusListener(mPPStatusListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Rebuilds the stream once camera access is granted for request code 1; an
                    // empty grantResults array means the request was cancelled and falls through
                    // to the toast.
                    InitStreamImpl();
                } else {
                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    Toast.makeText(this, "相机权限不够", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            default:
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
        mScreenWake.disable();
        Log.d(ConstInfo.TAG, "onResume");
        mPPYStream.OnResume();
        mIsInBackground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScreenWake.enable();
        // Saved and logged on every pause.
        mLastStopTime = System.currentTimeMillis();
        Log.d(ConstInfo.TAG, "onPause mLastStopTime=" + mLastStopTime);
        mPPYStream.OnPause();
        mIsInBackground = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(ConstInfo.TAG, "onDestroy");
        StopStream();
        // Drops any pending progress update or delayed launch of the cut screen, so none of them
        // runs against a destroyed activity.
        mHandle.removeCallbacksAndMessages(null);
        // Detaching the listener before OnDestroy stops any later state callback from posting UI
        // work to this activity.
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
    }

    /**
     * Set false each time a recording starts and not read anywhere in this class.
     */
    private boolean mIsRealyRemove = false;
    /**
     * Reads mIsStreamingStart as the target state. When it is true, recording starts into a new
     * temporary file and the progress loop begins. When it is false, the stream stops, the segment
     * is filled in, and the cut screen opens 1000 ms later. The button image is updated afterwards
     * in both cases.
     */
    private void record_toggle() {
        if(mIsStreamingStart){
            mIsAlreadyRecord = true;
            mTotalRecordTime = 0;
            // A fresh temporary path for every recording; the same path is given to the stream as
            // its output and stored in the segment.
            String videopath = ConstInfo.get_temp_video_filepath();
            mPPYStream.setPublishUrl(videopath);
            mVideoSegment.setVideopath(videopath);
            //记录视频长度参考
            mPPYStream.StartStream();
            mHandle.postDelayed(mUpdateDataTipRunable, 100);
            mProgressBar.setSelectLastProgress(false);

            mProgressText.setCompoundDrawablesWithIntrinsicBounds(SingleRecordActivity.this.getResources().getDrawable(R.drawable.record_tip), null, null, null);
            mIsRealyRemove = false;
        }else {
            // Caps the stored length, so a reported 300100 ms becomes 300000.
            if (mTotalRecordTime > MAX_RECORD_TIMEOUT) {
                mTotalRecordTime = MAX_RECORD_TIMEOUT;
            }
            // Removing the progress loop 100 ms later lets one more tick show the final time
            // first.
            mHandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHandle.removeCallbacks(mUpdateDataTipRunable);
                }
            }, 100);
            // Saved before the stream is stopped, so the segment keeps the last length shown.
            mVideoSegment.setTotalmsecond(mTotalRecordTime);
            mPPYStream.StopStream();
            mProgressText.setCompoundDrawables(null, null, null, null);
            // The target size and the cover image path are filled in on a separate thread, off the
            // UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //通过视频制作图像
                    mVideoSegment.setWidth(mVideoConfig.getVideoTargetSize().width);
                    mVideoSegment.setHeight(mVideoConfig.getVideoTargetSize().height);
                    mVideoSegment.setImgpath(ConstInfo.get_cover_image_file(
                            mVideoSegment.getVideopath(),
                            mVideoSegment.getWidth(),
                            mVideoSegment.getHeight()));

                }
            }).start();
            // Starts the cut screen with the segment as index 0; onActivityResult handles its
            // reply.
            mHandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent videocutintent = new Intent(SingleRecordActivity.this, VideoCutActivity.class);
                    videocutintent.putExtra("video", mVideoSegment);
                    videocutintent.putExtra("index", 0);
                    startActivityForResult(videocutintent, ConstInfo.VIDEO_CUT_RESULT);
                }
            }, 1000);
        }


        // Shows the pause image while recording and the record image otherwise.
        mRecordButton.setBackgroundResource(mIsStreamingStart? R.drawable.record_pause : R.drawable.record_click);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a reply from the cut screen that carries data is handled; any other reply leaves
        // the screen open.
        if (requestCode == ConstInfo.VIDEO_CUT_RESULT && data != null) {
            VideoSegmentInfo videosegement = (VideoSegmentInfo) data.getSerializableExtra("video");
            // The returned index is read but not used; the result always sends -1.
            data.getIntExtra("index", -1);
            // Only the trim range is taken from the returned segment; the path, size, length and
            // cover stay as recorded here.
            if (videosegement != null) {
                mVideoSegment.setEnd_pos(videosegement.getEnd_pos());
                mVideoSegment.setStart_pos(videosegement.getStart_pos());
            }
            // Registers the recorded file with the media store before the segment is handed back
            // and the activity finishes.
            VideoScanLoader.getInstance().addToMediaStore(this, mVideoSegment.getVideopath());
            Intent intent=new Intent();
            intent.putExtra("video", mVideoSegment);
            intent.putExtra("index", -1);
            setResult(ConstInfo.VIDEO_CUT_RESULT, intent);
            finish();
        }
    }

    PPYStatusListener mPPStatusListener = new PPYStatusListener() {
        @Override
        public void onStateChanged(final int state, Object info) {
            // Every state is handled on the UI thread, so views and fields such as
            // mTotalRecordTime are touched only from there.
            SingleRecordActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(ConstInfo.TAG, "onStateChanged i=" + state);
                    // On state 10 the current beauty setting is pushed to the stream and the flash
                    // button is enabled only if the device reports a flashlight.
                    if (state == 10) {
                        Log.d(ConstInfo.TAG, "camera init success, start stream mBeautyEnabled=" + mBeautyEnabled);
                        mPPYStream.EnableBeauty(mBeautyEnabled);
                        mBeautyButton.setBackgroundResource(mBeautyEnabled?R.drawable.bueaty_enable : R.drawable.bueaty);
                        // Without a flashlight, the flash is forced off and its button is
                        // disabled, so the flash branch of the click listener cannot be reached.
                        if(!mPPYStream.IsSupportFlashlight()){
                            mFlashEnabled = false;
                            mFlashButton.setBackgroundResource(mFlashEnabled ? R.drawable.flash_enable : R.drawable.flash);
                            mFlashButton.setEnabled(mFlashEnabled);
                        }else{
                            mFlashButton.setEnabled(true);
                        }
                    }else if(state == 15 || state == 12 || state == 27 || state == 28 || state == 16){
                        //SDK关键错误消息处理
                    }else if (state == 32) {
                        // info must be an Integer, or the unboxing cast throws. Its value is
                        // multiplied by 100 to get milliseconds, e.g. 25 becomes 2500 ms, shown as
                        // "3.0s".
                        mTotalRecordTime = (int)info;
                        mTotalRecordTime = mTotalRecordTime*100; //缩放100倍
                        Log.d(ConstInfo.TAG, "onStateChanged  record time=" + (int)info);
                        if(mTotalRecordTime >= MAX_RECORD_TIMEOUT){
                            mTotalRecordTime = MAX_RECORD_TIMEOUT;
                            // The caller flips mIsStreamingStart before record_toggle(), which
                            // reads it as the target state, so this flip turns the limit into a
                            // stop; the record button's mirror flip is in mButtonClickListener.
                            mIsStreamingStart = !mIsStreamingStart;
                            record_toggle();
                        }
                    }else if (state == 31) {
                    }
                }
            });
        }
    };

    /**
     * Shared by InitStreamImpl, which sets it up, and the segment thread, which reads its target
     * size.
     */
    private PPYStreamerConfig mVideoConfig = new PPYStreamerConfig();

    @Override
    public void onBackPressed() {
        // Recordings longer than 5000 ms need confirmation before leaving; shorter ones go
        // straight through the default back handling.
        if (mTotalRecordTime > 5000) { //大于5秒提示是否退出
            CommonAlert.showDialog(this, getString(R.string.exit_shortvideo_tip), "", getString(R.string.cannel), getString(R.string.ok), new AlertDialogResultCallack() {
                @Override
                public void cannel() {

                }

                @Override
                public void ok() {
                    finish();
                }
            });
            return;
        }
        super.onBackPressed();
    }

    /**
     * One listener serves all five buttons and tells them apart by view identity.
     */
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Uses the same 5000 ms threshold as onBackPressed; a cancelled dialog leaves the
            // recording screen as it was.
            if( view == mCloseButton){
                if(mTotalRecordTime > 5000){ //大于5秒提示是否退出
                    CommonAlert.showDialog( SingleRecordActivity.this, getString(R.string.exit_shortvideo_tip), "", getString(R.string.cannel), getString(R.string.ok), new AlertDialogResultCallack() {
                        @Override
                        public void cannel() {

                        }

                        @Override
                        public void ok() {
                            finish();
                        }
                    });
                }else {
                    finish();
                }
            }else if( view == mBeautyButton ){
                mBeautyEnabled = !mBeautyEnabled;
                mPPYStream.EnableBeauty(mBeautyEnabled);
                mBeautyButton.setBackgroundResource(mBeautyEnabled ? R.drawable.bueaty_enable : R.drawable.bueaty);
            }else if( view == mFlashButton ){
                mFlashEnabled = !mFlashEnabled;
                mPPYStream.setFlashLightState(mFlashEnabled);
                mFlashButton.setBackgroundResource(mFlashEnabled ? R.drawable.flash_enable : R.drawable.flash);
            }else if( view == mToggleButton ){
                mPPYStream.SwitchCamera();
            }else if( view == mRecordButton ){
                // Flips the wanted state first, because record_toggle() reads mIsStreamingStart as
                // the state to move to.
                if(!mIsStreamingStart) {
                    mIsStreamingStart = true;
                }else{
                    mIsStreamingStart = false;
                }
                record_toggle();
            }
        }
    };
}
