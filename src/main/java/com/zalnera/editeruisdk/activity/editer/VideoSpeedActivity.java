/*
 * Lets the user pick a playback speed for one video segment from five steps (0.38, 0.5, 1, 2 and
 * 4) and hands the choice back to the calling activity. onCreate reads a SpeedBean from the
 * "speedBean" extra, and initViews uses it to place the speed bar, set both check boxes and
 * prepare a MyVideoView preview. The bar snaps to the nearest step when a drag ends, and the new
 * rate is pushed to the preview. Complete returns the speed, the all-segments flag and the segment
 * index as a VIDEO_SPEED_RESULT. Close and back finish at once when the speed is unchanged and
 * otherwise ask for confirmation first.
 */
package com.zalnera.editeruisdk.activity.editer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnera.commonsdk.AlertDialogResultCallack;
import com.zalnera.commonsdk.CommonAlert;
import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.view.MyVideoView;
import com.zalnera.editeruisdk.utils.ConstInfo;

public class VideoSpeedActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "VideoSpeedActivity";
    private VideoSegmentInfo mVideoSegmentInfo;
    private SeekBar mSpeedBar;
    private CheckBox mCheckBoxAll, mCheckBoxSingle;
    private MyVideoView mVideoView;
    private Button mCloseButton,mCompleteButton;
    /**
     * mPreviousSpeed holds the speed passed in and is compared with mCurrentSpeed on close and
     * back to detect an unsaved change.
     */
    private float mCurrentSpeed = 1.0f,mPreviousSpeed;
    private int mIndex;
    /**
     * isSingleCheck gates whether the bar may change the speed, and isAllCheck is returned to the
     * caller as the "isAllCheck" extra.
     */
    private boolean isSingleCheck = true, isAllCheck = false;
    /**
     * Bound to the main looper, so the delayed rate change in initViews runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private LinearLayout mBottmContainer;
    private TextView mAllCheckText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_video_speed);
        // The "speedBean" extra must be present, because its fields are read straight away.
        VideoEditActivity.SpeedBean speedBean = (VideoEditActivity.SpeedBean) getIntent().getSerializableExtra("speedBean");
        mVideoSegmentInfo = speedBean.videoSegmentInfo;
        isAllCheck = speedBean.isAllCheck;
        mPreviousSpeed = speedBean.speed;
        mIndex = speedBean.selectPosition;
        Log.d(TAG, ">> onCreate >> mPreviousSpeed:" + mPreviousSpeed);
        initViews();
    }

    private void initViews() {
        mSpeedBar = (SeekBar) findViewById(R.id.id_split_bar);
        mSpeedBar.setOnSeekBarChangeListener(this);
        // Round-trips the incoming speed through the step table. For example, 2.0 maps to progress
        // 75 and back to 2.0. A speed outside the five steps maps to progress 0, so mCurrentSpeed
        // becomes 0.38.
        mSpeedBar.setProgress(speed2progress(mPreviousSpeed));
        mCurrentSpeed = progress2speed(mSpeedBar.getProgress());

        mCheckBoxAll = findViewById(R.id.id_checkbox_all);
        mCheckBoxAll.setOnCheckedChangeListener(this);
        // The listener is registered first, so this call reaches onCheckedChanged whenever the
        // box's state actually changes.
        mCheckBoxAll.setChecked(isAllCheck);

        mCheckBoxSingle = findViewById(R.id.id_checkbox_single);
        mCheckBoxSingle.setOnCheckedChangeListener(this);
        // The single box always starts checked, which keeps the bar enabled unless the user
        // unchecks it.
        mCheckBoxSingle.setChecked(true);

        mCloseButton = findViewById(R.id.id_closeButton);
        mCloseButton.setOnClickListener(this);
        mCompleteButton = findViewById(R.id.id_completeButton);
        mCompleteButton.setOnClickListener(this);

        mVideoView = findViewById(R.id.video_view);
        mVideoView.prepare(mVideoSegmentInfo);

        // The preview rate is applied 500 ms after prepare and uses the incoming speed, not
        // mCurrentSpeed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mVideoView.setPlayRate(mPreviousSpeed);
            }
        }, 500);

        mVideoView.isNeedShowProgressBar(false);
        mVideoView.isNeedShowSeekBar(false);

        mBottmContainer = findViewById(R.id.id_bottom_container);
        mAllCheckText = findViewById(R.id.id_check_all_text);
        mAllCheckText.setOnClickListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.i(ConstInfo.TAG, "VideoSpeedActivity seekBar onProgressChanged,progress:" + progress + ",fromUser:" + fromUser);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.i(ConstInfo.TAG, "VideoSpeedActivity seekBar onStartTrackingTouch");

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.i(ConstInfo.TAG, "VideoSpeedActivity seekBar onStopTrackingTouch");
        // The bar is disabled while the single box is unchecked, so a snap and rate change happen
        // only while it is checked.
        if (isSingleCheck) {
            setValidProgress(seekBar);
        } else {
            ConstInfo.showToast(this, "先勾选此视频");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_closeButton) {
            Log.d(ConstInfo.TAG,"mCurrentSpeed:"+mCurrentSpeed+",mPreviousSpeed:"+mPreviousSpeed);
            // When the speed is unchanged, the activity returns VIDEO_SPEED_RESULT without data.
            // Otherwise it shows a confirm dialog, whose ok path only calls finish.
            if(mCurrentSpeed == mPreviousSpeed){
                setResult(ConstInfo.VIDEO_SPEED_RESULT);
                finish();
            }else{
                CommonAlert.showDialog(this, getString(R.string.exit_video_edit_tip), "", getString(R.string.cannel), getString(R.string.ok), new AlertDialogResultCallack() {
                    @Override
                    public void cannel() {

                    }

                    @Override
                    public void ok() {
                        finish();
                    }
                });
            }

        } else if (v.getId() == R.id.id_completeButton) {
            Intent resultIntent = new Intent();
            // The caller receives the snapped step speed under "playbackSpeed" and the segment
            // position it sent under "index".
            resultIntent.putExtra("playbackSpeed",mCurrentSpeed);
            resultIntent.putExtra("isAllCheck",isAllCheck);
            resultIntent.putExtra("index",mIndex);
            setResult(ConstInfo.VIDEO_SPEED_RESULT,resultIntent);
            finish();
        }else if(v.getId() == R.id.id_check_all_text){
            // Tapping the label toggles the all box. setChecked then calls onCheckedChanged, which
            // stores the same value into isAllCheck again.
            isAllCheck = !isAllCheck;
            mCheckBoxAll.setChecked(isAllCheck);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(ConstInfo.TAG, "VideoSpeedActivity checkedChange:" + isChecked + "," + buttonView.getId());
        if (buttonView.getId() == R.id.id_checkbox_all) {
            isAllCheck = isChecked;
        } else if (buttonView.getId() == R.id.id_checkbox_single) {
            isSingleCheck = isChecked;
            // Unchecking disables the bar and resets the speed to 1.0, which moves the bar to
            // progress 50. It does not change the preview's play rate.
            if (!isSingleCheck) {
                mSpeedBar.setEnabled(false);
                mCurrentSpeed = 1.0f;
                mSpeedBar.setProgress(speed2progress(mCurrentSpeed));
            } else {
                mSpeedBar.setEnabled(true);
            }
        }
    }

    @Override
    protected void onResume() {
        // The preview follows the activity lifecycle, resuming, pausing and being released with
        // it.
        super.onResume();
        mVideoView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoView.release();
    }

    @Override
    public void onBackPressed(){
        // Handles back the same way as the close button.
        if(mCurrentSpeed == mPreviousSpeed){
          setResult(ConstInfo.VIDEO_SPEED_RESULT);
          finish();
        }else{
            CommonAlert.showDialog(this, getString(R.string.exit_video_edit_tip), "", getString(R.string.cannel), getString(R.string.ok), new AlertDialogResultCallack() {
                @Override
                public void cannel() {

                }

                @Override
                public void ok() {
                    finish();
                }
            });
        }
    }
    /**
     * Only the exact step positions 0, 25, 50, 75 and 100 are mapped, and any other progress
     * yields 0.0. Callers pass the bar's progress after it has been set from speed2progress.
     */
    private float progress2speed(int progress) {
        float tmpSpeed = 0.0f;
        if (progress == 0) {
            tmpSpeed = 0.38f;
        } else if (progress == 25) {
            tmpSpeed = 0.5f;
        } else if (progress == 50) {
            tmpSpeed = 1.0f;
        } else if (progress == 75) {
            tmpSpeed = 2.0f;
        } else if (progress == 100) {
            tmpSpeed = 4.0f;
        }
        return tmpSpeed;
    }

    /**
     * Uses exact float equality against the five step literals. Any other value, including 0.0,
     * returns progress 0.
     */
    private int speed2progress(float speed) {
        int tmpProgress = 0;
        if (speed == 0.38f) {
            tmpProgress = 0;
        } else if (speed == 0.5f) {
            tmpProgress = 25;
        } else if (speed == 1.0f) {
            tmpProgress = 50;
        } else if (speed == 2.0f) {
            tmpProgress = 75;
        } else if (speed == 4.0f) {
            tmpProgress = 100;
        }
        return tmpProgress;
    }

    // Snaps the bar to the nearest of the five speed steps and applies that speed.
    private void setValidProgress(SeekBar seekBar) {
        int seekProgress = seekBar.getProgress();
        // Each bound lies halfway between two steps. For example, progress 40 is at least 38 and
        // below 63, so it snaps to 50 and speed 1.0. Progress 12 snaps to 0 and speed 0.38.
        if (seekProgress < 13) {
            seekBar.setProgress(0);
            mCurrentSpeed = 0.38f;
        } else if (seekProgress >= 13 && seekProgress < 38) {
            seekBar.setProgress(25);
            mCurrentSpeed = 0.5f;
        } else if (seekProgress >= 38 && seekProgress < 63) {
            seekBar.setProgress(50);
            mCurrentSpeed = 1.0f;
        } else if (seekProgress >= 63 && seekProgress < 88) {
            seekBar.setProgress(75);
            mCurrentSpeed = 2.0f;
        } else if (seekProgress >= 88) {
            seekBar.setProgress(100);
            mCurrentSpeed = 4.0f;
        }
        Log.d(TAG, ">> setValidProgress >> mCurrentSpeed:" + mCurrentSpeed);
        // The chosen speed is pushed to the preview through both setPlayRate and setPlaySpeed.
        mVideoView.setPlayRate(mCurrentSpeed);
        mVideoView.setPlaySpeed(mCurrentSpeed);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Measured sizes are read only once the window has focus. By then layout has run, so they
        // are no longer zero.
        if(hasFocus){
            int measuredHeight = mCloseButton.getMeasuredHeight();
            int measuredWidth = mCloseButton.getMeasuredWidth();
            int height = mBottmContainer.getHeight();
            int width = mBottmContainer.getWidth();
            Log.d(TAG,"onWindowFocusChanged measuredHeight:"+measuredHeight+",measuredWidth:"+measuredWidth+",height:"+height+",width:"+width);
        }
    }
}
