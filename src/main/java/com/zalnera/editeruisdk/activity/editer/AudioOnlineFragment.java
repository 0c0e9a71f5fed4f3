/*
 * Builds an audio list from the .mp3 files bundled under the assets "audio" folder and shows it in
 * the same adapter used for local audio. onCreateView lists that folder and turns each matching
 * name into an AudioInfo with a file-URL path, a formatted duration and a name. It then hands the
 * collected list to the adapter once. A helper reads any text asset line by line, and onDestroy
 * releases the adapter's player.
 */
package com.zalnera.editeruisdk.activity.editer;

import android.app.Fragment;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.slkmedia.mediaprocesser.MediaInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalnera.editersdk.AudioInfo;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.utils.ConstInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AudioOnlineFragment extends Fragment {

	private ListView mPullRefreshListView;
	private AudioListAdapter mAudioListAdapter;
	private ArrayList<AudioInfo> mAudioArrayList = new ArrayList<AudioInfo>();
	private int mType = 1;
	private int mPageIndex = 1;
	private final int PAGE_PER_SIZE = 10;
	
	public AudioOnlineFragment() {
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.activity_audio_online, container, false);
		mPullRefreshListView = (ListView) contentView.findViewById(R.id.pull_refresh_list);

		mAudioListAdapter = new AudioListAdapter(getActivity(), false);
		mPullRefreshListView.setAdapter(mAudioListAdapter);
		
		getDatas(true);
		
		String[] filelist = getfileFromAssets("audio");
		String assetfilepath;
		if(filelist != null){
			for(int i = 0 ; i < filelist.length; i ++ ){
				assetfilepath = filelist[i];
				// The match is a substring test, so any name containing ".mp3" anywhere is taken.
				if(assetfilepath.contains(".mp3")){
					String filepath = "file://////android_asset/audio/" + assetfilepath;
					
					File file = new File(filepath);
					
					AudioInfo info = new AudioInfo();
					info.setAudio_path(filepath);
					Log.d("AudioScanLoader", "scan audio path: " + filepath);
					// The duration is read from the built path by MediaInfo and turned into a
					// display string; the adapter later parses it back for the seek bar maximum.
					info.setDuration(ConstInfo.progress2TimeString3(MediaInfo.getMediaDuration(filepath), false, false));
					// File.getName keeps only the text after the last separator, which is the
					// asset file name.
					info.setAudio_name(file.getName());
					
					// An entry is skipped when AudioInfo's equals finds a match already in the
					// list.
					if(!mAudioArrayList.contains(info)){
						mAudioArrayList.add(info);
					}
				}
			}
		}
		
		mAudioListAdapter.update(mAudioArrayList);
		mAudioListAdapter.notifyDataSetChanged();

		return contentView;
	}

	private void getDatas(boolean cleanData) {
		
	}
	
	private void init(AudioInfo info){
		
	}
	
	
	 //取assets下面的文件夹里面的所有文件名
	 public String[] getfileFromAssets(String path)
	 {
		  AssetManager assetManager = getResources().getAssets();

			String[] files = null;
		  try {
		      files = assetManager.list(path);
		 
		  } catch (IOException e)
		  {
		      e.printStackTrace();
		  }
		  
		  return files;
	 }
	 

	 /**
	  * Collects each line of the named asset file; on any exception it returns the lines read so
	  * far, and try-with-resources closes both readers either way.
	  */
	 public ArrayList<String> getFromAssets(String fileName){ 
	     ArrayList<String> result = new ArrayList<>();
	     try (InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName));
	          BufferedReader bufReader = new BufferedReader(inputReader)) {
	         String line="";
	         while((line = bufReader.readLine()) != null){
	        	 result.add(line);
	         }
	     } catch (Exception e) { 
	         e.printStackTrace();
	     }
	     return result;
	 }
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mAudioListAdapter.release();
	}
}
