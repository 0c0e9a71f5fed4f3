/*
 * Lets the user attach, replace or remove a background track for the video carried in the incoming
 * EditParam, and balance the track's volume against the original sound. Two seek bars stay
 * complementary: each one pushes 100 minus its value into the other bar and into the preview.
 * Picking a track goes through AudioListActivity and comes back in onActivityResult, which updates
 * the labels and the preview. Completing writes the track and volume back into the EditParam and
 * returns it with result code 2, while closing may ask for confirmation first.
 */
package com.zalnera.editeruisdk.activity.editer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnera.commonsdk.AlertDialogResultCallack;
import com.zalnera.commonsdk.CommonAlert;
import com.zalnera.editersdk.AudioInfo;
import com.zalnera.editeruisdk.EditParam;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.view.MyProgressView;
import com.zalnera.editeruisdk.activity.view.MyVideoView;
import com.zalnera.editeruisdk.activity.view.draggridview.DragGridView;
import com.zalnera.editeruisdk.activity.view.draggridview.DragGridViewAdapter;
import com.zalnera.editeruisdk.utils.ConstInfo;

public class VideoVoiceActivity extends Activity {

	MyVideoView mVideoView;
	
	/**
	 * Currently chosen track, or null for no background music; it decides which of the two
	 * containers is shown and whether a volume is saved on completion.
	 */
	AudioInfo mAudioInfo;
	
	SeekBar video_org_volume_seekbar;
	
	TextView video_org_volume_text;
	
	LinearLayout nomusic_container,hasmusic_container;
	
	SeekBar audio_bg_volume_seekbar;
	
	TextView audio_bg_volume_text;
	TextView audio_name;
	TextView audio_duration;
	private ImageButton lsq_completeButton;
	private MyProgressView mUploadProgressView;
	private int mLastSelectIndex = 0;
	Handler mHandler = new Handler();
	/**
	 * Set only when the track list returns data; while it is set, the close button and back both
	 * ask before leaving.
	 */
	private boolean mIsChange = false;
	private DragGridView mGridView = null;
	private DragGridViewAdapter mGridViewAdapter = null;
	EditParam mEditParam = null;
	ImageButton lsq_closeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.activity_video_music);
		
		Intent i = getIntent();
		// Everything below reads this parameter, so the screen expects the caller to supply it
		// under the "editparam" key.
		mEditParam = (EditParam)i.getSerializableExtra("editparam");
		
		lsq_completeButton = (ImageButton) this.findViewById(R.id.lsq_completeButton);
		lsq_completeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				//保存音频信息
				mEditParam.setAudioInfo(mAudioInfo);
				// The track is stored even when null, which clears any earlier one, but the volume
				// is saved only with a track. The volume is the complement of the music bar, which
				// equals the original-sound bar: music at 30 stores 70.
				if(mAudioInfo!=null){
					mEditParam.setAudioVolume(100 - audio_bg_volume_seekbar.getProgress());
				}
				result.putExtra("editparam", mEditParam);
				// The launching screen receives code 2 rather than RESULT_OK, together with the
				// updated parameter.
				setResult(2, result);
				finish();
			}
		});
		
		lsq_closeButton = (ImageButton) this.findViewById(R.id.lsq_closeButton);
		lsq_closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancelling the dialog leaves the screen open; confirming finishes without
				// setting any result.
				if (mIsChange == true) {
					CommonAlert.showDialog(VideoVoiceActivity.this, VideoVoiceActivity.this.getString(R.string.exit_video_edit_tip), "",
							VideoVoiceActivity.this.getString(R.string.cannel), VideoVoiceActivity.this.getString(R.string.ok), new AlertDialogResultCallack() {
						
						@Override
						public void ok() {
							VideoVoiceActivity.this.finish();
						}
						
						@Override
						public void cannel() {
						}
					});
				} else {
					finish();
				}
			}
		});
		
		mVideoView = (MyVideoView)findViewById(R.id.video_view);
		// The preview is prepared with the whole parameter before the saved volume is restored
		// further down, so the setVolume call that the restore triggers reaches a prepared view.
		mVideoView.prepare(mEditParam);

		video_org_volume_seekbar = (SeekBar) findViewById(R.id.video_org_volume_seekbar);
		video_org_volume_text = (TextView) findViewById(R.id.video_org_volume_text);

		nomusic_container = (LinearLayout) findViewById(R.id.nomusic_container);
		hasmusic_container = (LinearLayout) findViewById(R.id.hasmusic_container);
		
		audio_bg_volume_seekbar = (SeekBar) findViewById(R.id.audio_bg_volume_seekbar);
		audio_bg_volume_text = (TextView) findViewById(R.id.audio_bg_volume_text);
		
		audio_name = (TextView) findViewById(R.id.audio_name);
		audio_duration = (TextView) findViewById(R.id.audio_duration);

		// 原声与背景音乐音量互补
		video_org_volume_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Moving the original-sound bar to 70 sets the music bar to 30, and that bar's
				// listener then asks for 70 here again, so the two bars always add up to 100. The
				// preview volume follows the original-sound share.
				video_org_volume_text.setText(progress+"%");
				audio_bg_volume_seekbar.setProgress(100 - progress);
				mVideoView.setVolume(progress);
			}
		});
		
		audio_bg_volume_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				audio_bg_volume_text.setText(progress+"%");
				video_org_volume_seekbar.setProgress(100 - progress);
				// The preview gets the original-sound share, not the music value: music at 25 sets
				// the volume to 75.
				mVideoView.setVolume(100 - progress);
			}
		});
		
		
		ImageView audio_add = (ImageView) findViewById(R.id.audio_add);
		audio_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the current track when one exists; the answer arrives in onActivityResult
				// under this request code.
				Intent intent = new Intent(VideoVoiceActivity.this, AudioListActivity.class);
				if(mAudioInfo!=null){
					intent.putExtra("audio", mAudioInfo);
				}
				VideoVoiceActivity.this.startActivityForResult(intent, ConstInfo.AUDIO_ADD_RESULT);
			}
		});
		
		ImageView audio_delete = (ImageView) findViewById(R.id.audio_delete);
		audio_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removal clears the track, tells the preview, and resets the changed flag, so
				// closing afterwards does not ask. The bars keep their values, and completing then
				// stores a null track and no volume.
				mAudioInfo = null;
				// The preview stops playing the removed track.
				mVideoView.setAudioInfo(mAudioInfo);
				mIsChange = false;
				nomusic_container.setVisibility(View.VISIBLE);
				hasmusic_container.setVisibility(View.GONE);
			}
		});
		
		ImageView audio_edit = (ImageView) findViewById(R.id.audio_edit);
		audio_edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same request as the add button, so both paths are handled by onActivityResult.
				Intent intent = new Intent(VideoVoiceActivity.this, AudioListActivity.class);
				if(mAudioInfo!=null){
					intent.putExtra("audio", mAudioInfo);
				}
				VideoVoiceActivity.this.startActivityForResult(intent, ConstInfo.AUDIO_ADD_RESULT);
			}
		});
		
		// Restores a track saved earlier. It shows the name and the length, which is end minus
		// start scaled by 1000 (start 5, end 20 gives 15000). It then sets the saved
		// original-sound volume, whose listener also sets the music bar.
		if(mEditParam.getAudioInfo()!=null){
			mAudioInfo = mEditParam.getAudioInfo();
			audio_name.setText(mAudioInfo.getAudio_name());
			audio_duration.setText(ConstInfo.progress2TimeString3((mAudioInfo.getEnd_pos()-mAudioInfo.getStart_pos()) * 1000, false, false));
			nomusic_container.setVisibility(View.GONE);
			hasmusic_container.setVisibility(View.VISIBLE);
			
			video_org_volume_seekbar.setProgress(mEditParam.getAudioVolume());
			
		}else{
			nomusic_container.setVisibility(View.VISIBLE);
			hasmusic_container.setVisibility(View.GONE);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(ConstInfo.TAG, "VideoEditActivity onResume");
		// Preview playback follows the activity: it resumes here, pauses in onPause and is
		// released in onDestroy.
		mVideoView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(ConstInfo.TAG, "VideoEditActivity onPause");
		mVideoView.pause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(ConstInfo.TAG, "VideoEditActivity onStart");

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(ConstInfo.TAG, "VideoEditActivity onStop");

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(ConstInfo.TAG, "VideoEditActivity onDestroy");
		mVideoView.release();
	}

	@Override
	public void onBackPressed() {
		Log.d(ConstInfo.TAG, "onBackPressed");
		// Same guard as the close button: with a pending track change the dialog decides,
		// otherwise the default back handling finishes the screen.
		if (mIsChange == true) {
			CommonAlert.showDialog(VideoVoiceActivity.this, VideoVoiceActivity.this.getString(R.string.exit_video_edit_tip), "", VideoVoiceActivity.this.getString(R.string.cannel),
					VideoVoiceActivity.this.getString(R.string.ok), new AlertDialogResultCallack() {

						@Override
						public void ok() {
							VideoVoiceActivity.this.finish();
						}

						@Override
						public void cannel() {
						}
					});
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked, and any returned data marks the screen as changed even
		// when it carries no track. The labels, containers and preview change only when a track is
		// present.
		if (requestCode == ConstInfo.AUDIO_ADD_RESULT && data != null) {// 音频列表回传
			mIsChange = true;
			mAudioInfo = (AudioInfo) data.getSerializableExtra("audio");
			if (mAudioInfo != null) {
				
				audio_name.setText(mAudioInfo.getAudio_name());
				audio_duration.setText(ConstInfo.progress2TimeString3((mAudioInfo.getEnd_pos()-mAudioInfo.getStart_pos()) * 1000, false, false));
				
				nomusic_container.setVisibility(View.GONE);
				hasmusic_container.setVisibility(View.VISIBLE);

				// The preview receives the new track here, just as removal hands it null.
				mVideoView.setAudioInfo(mAudioInfo);
			}
		} 
	}

}
