/*
 * Trims one segment, received under "video", using a two-handle seek bar above a video preview.
 * PPVideoEditSdk supplies seven thumbnails that fill the bar and later provide the cover image.
 * Each handle move writes start and end back into the segment. When a drag ends with a changed
 * range, the preview is re-prepared on the handler. Complete returns the segment and the incoming
 * index under VIDEO_CUT_RESULT. Close returns RESULT_FIRST_USER with no data, which
 * VideoAddActivity ignores because it requires data.
 */
package com.zalnera.editeruisdk.activity.editer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.zalnera.editersdk.PPVideoEditSdk;
import com.zalnera.editersdk.ThumbResultCallack;
import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.view.MyVideoView;
import com.zalnera.editeruisdk.activity.view.VideoSeekBarPressure;
import com.zalnera.editeruisdk.utils.ConstInfo;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoCutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
        setContentView(R.layout.activity_video_cut);
        
        mVideoSegmentInfo = (VideoSegmentInfo)getIntent().getSerializableExtra("video");
        
        int totalTime = mVideoSegmentInfo.getEnd_pos();
        // The right handle starts no later than 300000 ms. For example, a clip ending at 420000 ms
        // opens with its end at 300000, and the segment's end takes that value too.
        totalTime = totalTime>300000?300000:totalTime;
        mVideoSegmentInfo.setEnd_pos(totalTime);
        
        lsq_completeButton = (Button)findViewById(R.id.lsq_completeButton);
        lsq_completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selection must not exceed 300000 ms, the same cap the bar enforces; a longer
				// range only shows a toast.
				if(mVideoSegmentInfo.getEnd_pos()-mVideoSegmentInfo.getStart_pos()>300000) {
					Toast.makeText(getApplicationContext(), "截取时长大于5分钟，请缩减时长" ,Toast.LENGTH_SHORT).show();
				} else {
					// Maps the start onto one of 7 evenly spaced thumbnails. For example, start
					// 30000 with total 70000 gives 30000*7/70000 = 3, so thumbImgs.get(3) becomes
					// the cover.
					int index = mVideoSegmentInfo.getStart_pos()*7/mVideoSegmentInfo.getTotalmsecond();
					if(thumbImgs !=null && thumbImgs.size() > 0 && index < thumbImgs.size())
					{
						String newCoverImgPath = thumbImgs.get(index);
						mVideoSegmentInfo.setImgpath(newCoverImgPath);
					}
					
					Intent intent = new Intent();
					intent.putExtra("video", mVideoSegmentInfo);
					// The index from the caller is echoed back so VideoAddActivity can tell
					// whether to replace an entry or append one.
					intent.putExtra("index", getIntent().getIntExtra("index", -1));
					Log.d(TAG, ">> onClick >> startPos:"+mVideoSegmentInfo.getStart_pos()+",endPos:"+mVideoSegmentInfo.getEnd_pos());
					setResult(ConstInfo.VIDEO_CUT_RESULT, intent);
					finish();
				}
			}
		});
        
        mSeekBar = (VideoSeekBarPressure)findViewById(R.id.seekbar);
        // The bar spans the whole clip and allows selections of 2000 to 300000 ms; the handle
        // positions pass through formatDurationIntValue and are scaled by 1000.
        mSeekBar.setMax(mVideoSegmentInfo.getTotalmsecond());
        mSeekBar.setMaxSelect(300000);
        mSeekBar.setMinSelect(2000);
        mSeekBar.setProgressLeft(ConstInfo.formatDurationIntValue(mVideoSegmentInfo.getStart_pos())*1000);
        mSeekBar.setProgressRight(ConstInfo.formatDurationIntValue(totalTime)*1000);
        
        // Only the start baseline is seeded. mLastEndProgress stays 0, so the first drag
        // re-prepares the preview unless the end is 0.
        mLastStartProgress = mVideoSegmentInfo.getStart_pos();
        
        lsq_closeButton = (Button)findViewById(R.id.lsq_closeButton);
        lsq_closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_FIRST_USER);
				finish();
			}
		});
        
        mVideoView = (MyVideoView)findViewById(R.id.video_view);
        mVideoView.prepare(mVideoSegmentInfo);
        mVideoView.isNeedShowProgressBar(false);
        mVideoView.isNeedShowSeekBar(false);
        mVideoView.setDurationTextVisibility(false);
        
		// Requests 7 thumbnails at 200 by 200. Both progress and final results replace the bar's
		// images, and thumbImgs keeps the callback's list for choosing the cover.
		PPVideoEditSdk.getInstance().get_video_thumbs(mVideoSegmentInfo.getVideopath(), 200, 200, 7, new ThumbResultCallack() {
			CopyOnWriteArrayList<String> thumbDatas = new CopyOnWriteArrayList<String>();
			
			@Override
			public void progress(ArrayList<String> datas) {
				if(datas != null && datas.isEmpty() == false)
				{
					thumbDatas.clear();
					thumbDatas.addAll(datas);
					mSeekBar.setImageList(thumbDatas);
					
			        thumbImgs = datas;
				}
			}
			
			@Override
			public void result(int errcode, ArrayList<String> datas) {
				if(errcode == 0 && datas != null && datas.isEmpty() == false)
				{
					thumbDatas.clear();
					thumbDatas.addAll(datas);
					mSeekBar.setImageList(thumbDatas);
					
			        thumbImgs = datas;
				}
			}
		});
		
        mSeekBar.setOnSeekBarChangeListener(new VideoSeekBarPressure.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(VideoSeekBarPressure seekBar, int progressLow, int progressHigh) {
				// Both positions are stored with the same rounding used when the handles were set.
				mVideoSegmentInfo.setStart_pos(ConstInfo.formatDurationIntValue(progressLow)*1000);
				mVideoSegmentInfo.setEnd_pos(ConstInfo.formatDurationIntValue(progressHigh)*1000);
			}

			@Override
			public void onProgressAfter() {
				int progressLow = mVideoSegmentInfo.getStart_pos();
				int progressHight = mVideoSegmentInfo.getEnd_pos();
				if(mLastStartProgress != progressLow || mLastEndProgress != progressHight)
				{
					mLastStartProgress = progressLow;
					mLastEndProgress = progressHight;
					
					// The preview is released and re-prepared with the new range only when a
					// handle actually moved.
					mHandle.post(new Runnable() {
						@Override
						public void run() {
							mVideoView.release();
							mVideoView.prepare(mVideoSegmentInfo);
						}
					});
				}
			}
		});
    }

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(ConstInfo.TAG, "VideoCutActivity onResume");
		// Preview playback follows the activity's resume and pause.
		mVideoView.resume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(ConstInfo.TAG, "VideoCutActivity onPause");
		mVideoView.pause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(ConstInfo.TAG, "VideoCutActivity onStart");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(ConstInfo.TAG, "VideoCutActivity onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(ConstInfo.TAG, "VideoCutActivity onDestroy");
		// Frees the preview player when the activity is destroyed.
		mVideoView.release();
	}
	
	Button lsq_closeButton;
	private Button lsq_completeButton;
	Handler mHandle = new Handler();
	
	VideoSegmentInfo mVideoSegmentInfo = new VideoSegmentInfo();

	private static final String TAG = "VideoCutActivity";
	
	VideoSeekBarPressure mSeekBar;
	private ArrayList<String> thumbImgs;
	private MyVideoView mVideoView;
	
	/**
	 * Last range loaded into the preview, compared after each drag to skip needless re-prepares.
	 */
	private int mLastStartProgress = 0;
	private int mLastEndProgress = 0;
}
