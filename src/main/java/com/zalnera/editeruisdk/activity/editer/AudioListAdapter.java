/*
 * Binds a list of AudioInfo items to rows and lets one row at a time be selected for preview and
 * trimming. A click selects a row and starts the shared AudioController on that item, or clears
 * the selection and pauses playback if the row was already selected. The player's progress is
 * pushed to the seek bar of the selected row. The range seek bar writes its trim points back into
 * the item in seconds. The add button returns the item to the host activity as its result.
 */
package com.zalnera.editeruisdk.activity.editer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnera.editersdk.AudioInfo;
import com.zalnera.editeruisdk.PPVideoEditUISdkImpl;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.view.AudioController;
import com.zalnera.editeruisdk.activity.view.AudioSeekBarPressure;
import com.zalnera.editeruisdk.activity.view.DownloadCompletedView;
import com.zalnera.editeruisdk.activity.view.MyBaseAdapter;
import com.zalnera.editeruisdk.utils.ConstInfo;

import java.io.File;
import java.util.ArrayList;

public class AudioListAdapter extends MyBaseAdapter {

	private ArrayList<AudioInfo> mAudioList = new ArrayList<AudioInfo>();
	private LayoutInflater mLayoutInflater = null;
	private Activity mHostActivity;
	/**
	 * Position of the selected row, or -1 when no row is selected; every bind compares against it
	 * to choose which views are shown.
	 */
	private int mCurrentSelect = -1;
	private boolean mNeedShowImage = false;
	/**
	 * One download state per item, filled by update only when images are shown; the states are
	 * appended on each call.
	 */
	private ArrayList<DownloadCompletedView.State> mAudioStates = new ArrayList<DownloadCompletedView.State>();
	private ArrayList<String> mDownloadTag = new ArrayList<String>();

	AudioInfo mCurrentSelectAudio;
	private AudioController mAudioPlayer;
	AudioSeekBarPressure mCurrentSelectAudioSeekbar;
	
	
	public AudioListAdapter(Activity context, boolean needShowImage) {
		mHostActivity = context;
		mLayoutInflater = (LayoutInflater) mHostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mNeedShowImage = needShowImage;
		// The adapter owns this single player for all rows, and release must be called once its
		// views are gone.
		mAudioPlayer = new AudioController(context);
		
		mAudioPlayer.setOnPlayProgressListener(new AudioController.onPlayProgressListener() {
			
			@Override
			public void progress(int pos) {
				if(mCurrentSelectAudioSeekbar != null){
					mCurrentSelectAudioSeekbar.setAudioProgress(pos);
				}
			}
			
			@Override
			public void onComplete() {
			}
		});
	}
	
	public void release(){
		if(mAudioPlayer != null){
			mAudioPlayer.release();
		}
	}

	/**
	 * The list is stored by reference rather than copied, so getCount and getView read the
	 * caller's list. Each file state is decided by whether a file with the item's name exists
	 * under the SDK's audio cache path.
	 */
	public void update(ArrayList<AudioInfo> audioList) {
		mAudioList = audioList;
		if (mNeedShowImage && mAudioList != null && !mAudioList.isEmpty()) {
			for (AudioInfo audioInfo : audioList) {
				
				File filepath = new File(getAudioFilepath(audioInfo.getAudio_name()));

				if(filepath != null && filepath.exists()){
					mAudioStates.add(DownloadCompletedView.State.DOWNLOADED);
				}else{
					mAudioStates.add(DownloadCompletedView.State.UNDOWNLOAD);
				}
			}
		}
	}

	private String getAudioFilepath(String name){
		return PPVideoEditUISdkImpl.mAudioCachePath + "/" + name;
	}
	
	@Override
	public int getCount() {
		return mAudioList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAudioList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches a row's child views in its tag, so a recycled row skips the findViewById lookups.
	 */
	class PictureHolder {
		DownloadCompletedView image;
		TextView duration;
		TextView name; 
		TextView addtextview;
		LinearLayout click_container;
		AudioSeekBarPressure audio_seekbar;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final PictureHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.layout_audio_item, null);
			holder = new PictureHolder();
			holder.image = (DownloadCompletedView) convertView.findViewById(R.id.image);
			holder.duration = (TextView) convertView.findViewById(R.id.duration);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.addtextview = (TextView) convertView.findViewById(R.id.addtextview);
			holder.click_container = (LinearLayout) convertView.findViewById(R.id.click_container);
			holder.audio_seekbar = (AudioSeekBarPressure) convertView.findViewById(R.id.audio_seekbar);
			convertView.setTag(holder);
		} else {
			holder = (PictureHolder) convertView.getTag();
		}

		final AudioInfo audioItemInfo = mAudioList.get(position);
		
		holder.duration.setText(audioItemInfo.getDuration());
		holder.name.setText(audioItemInfo.getAudio_name());

		// The download image only appears on unselected rows when the adapter was built with
		// images on; the add button and trim area appear only on the selected row.
		holder.image.setVisibility(mCurrentSelect != position && mNeedShowImage? View.VISIBLE : View.GONE);
		holder.addtextview.setVisibility(mCurrentSelect == position ? View.VISIBLE : View.GONE);
		holder.click_container.setVisibility(mCurrentSelect != position ? View.GONE : View.VISIBLE);
		// The play progress goes to whichever view now shows the selected row.
		if(mCurrentSelect == position){
			mCurrentSelectAudioSeekbar = holder.audio_seekbar;
		}
		
		// The bar works in milliseconds: at most 5*60*1000 = 300000 ms may be selected, and the
		// item's duration and stored second positions are scaled by 1000.
		holder.audio_seekbar.setMaxSelect(5*60*1000);
		holder.audio_seekbar.setMax((int)(ConstInfo.time2long(audioItemInfo.getDuration())*1000));
		holder.audio_seekbar.setProgressLeft(audioItemInfo.getStart_pos()*1000);
		holder.audio_seekbar.setProgressRight(audioItemInfo.getEnd_pos()*1000);
		holder.audio_seekbar.setOnSeekBarChangeListener(new AudioSeekBarPressure.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(AudioSeekBarPressure seekBar, int progressLow, int progressHigh) {
				Log.d(ConstInfo.TAG, "seek setOnSeekBarChangeListener");
				audioItemInfo.setStart_pos(progressLow/1000);
				audioItemInfo.setEnd_pos(progressHigh/1000);
			}

			@Override
			public void onProgressAfter(boolean isBackBar) {
				if(!isBackBar){
					mAudioPlayer.restart();
					mCurrentSelectAudioSeekbar.setAudioProgress(audioItemInfo.getStart_pos() * 1000);
				}
			}

		});
		
		holder.addtextview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The player is released before leaving, because the host activity finishes right
				// after the result is set.
				if(mAudioPlayer != null){
					mAudioPlayer.release();
				}
				Intent data = new Intent();
				data.putExtra("audio", audioItemInfo);
				mHostActivity.setResult(ConstInfo.AUDIO_ADD_RESULT, data);
				mHostActivity.finish();
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click toggles selection on this row, and notifyDataSetChanged rebinds every
				// visible row so that visibilities and the seek bar that gets progress match the
				// new selection.
				if(mCurrentSelect == position){
					mCurrentSelectAudio = null;
					mCurrentSelectAudioSeekbar = null;
					mCurrentSelect = -1;
					mAudioPlayer.pause();
				}else{
					mCurrentSelect = position;
					mCurrentSelectAudio = audioItemInfo;
					mCurrentSelectAudioSeekbar = holder.audio_seekbar;
					mAudioPlayer.setAudioInfo(audioItemInfo);
					mAudioPlayer.start();
				}
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

}
