/*
 * Shows the device's audio files in a list, with a loading tip displayed while a scan runs.
 * onCreateView builds the adapter, asks the AudioScanLoader singleton to scan, and registers a
 * receiver for the scan-complete action. When that broadcast arrives, the receiver hands the
 * loader's list to the adapter. onDestroy undoes this by hiding the tip, unregistering the
 * receiver and releasing the adapter's player.
 */
package com.zalnera.editeruisdk.activity.editer;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.zalnera.commonsdk.CommonLoadingTip;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.utils.AudioScanLoader;

public class AudioLocalFragment extends Fragment {

    private ListView mPullRefreshListView;
    private AudioListAdapter mAudioListAdapter;
    CommonLoadingTip mLoadingTip;

    public AudioLocalFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View contentView = inflater.inflate(R.layout.activity_audio_local, container, false);

	mPullRefreshListView = (ListView) contentView.findViewById(R.id.pull_refresh_list);

	// Images are off, so the adapter shows no download-state icons for local files.
	mAudioListAdapter = new AudioListAdapter(getActivity(), false);
	mPullRefreshListView.setAdapter(mAudioListAdapter);
	
	mLoadingTip = new CommonLoadingTip(getActivity());
	mLoadingTip.showLoading("");
	
	// The scan result arrives only through the broadcast below, not as a return value.
	AudioScanLoader.getInstance().scanAudio(getActivity());
	registerBaseBoradcastReceiver(true);
	return contentView;
    }


    private BroadcastReceiver mBaseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this action triggers the update; the filter registers the same action string.
            if (("com.zalnera.shortvideo.utils.VideoScanLoader.AUDIO_SCANER_COMPLETE".equals(action))) {
            	
        		mLoadingTip.hideLoading();
        		// The adapter keeps a reference to the loader's own list, not a copy.
        		mAudioListAdapter.update(AudioScanLoader.getInstance().mAudioList);
        		mAudioListAdapter.notifyDataSetChanged();
        		Toast.makeText(getActivity(), "扫描完成", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Passing true registers the receiver on the host activity and false unregisters it;
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    public void registerBaseBoradcastReceiver(boolean isregister) {
        if (isregister) {
            IntentFilter myIntentFilter = new IntentFilter();
            myIntentFilter.addAction("com.zalnera.shortvideo.utils.VideoScanLoader.AUDIO_SCANER_COMPLETE");
            getActivity().registerReceiver(mBaseBroadcastReceiver, myIntentFilter);
        } else {
        	getActivity().unregisterReceiver(mBaseBroadcastReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLoadingTip.hideLoading();
    	registerBaseBoradcastReceiver(false);
        mAudioListAdapter.release();
    }
}
