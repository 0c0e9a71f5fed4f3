/*
 * Hosts the audio picker screen by placing one local-audio fragment in the content area and giving
 * the back button a close action. The list and its adapter live in that fragment, and the adapter
 * ends this activity with the chosen audio as the result.
 */
package com.zalnera.editeruisdk.activity.editer;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalnera.editersdk.AudioInfo;
import com.zalnera.editeruisdk.R;

public class AudioListActivity extends Activity {
	
	private LinearLayout tab_local_underline,tab_online_underline;
	private FragmentManager fragmentManager;
	private AudioLocalFragment localFragment;
	private AudioLocalFragment inlineFragment;
	private int mCurrentTabId = 0;
	AudioInfo mAudioInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_list);
		
		// The caller may pass an AudioInfo under the "audio" extra; without it mAudioInfo stays
		// null.
		if(getIntent().hasExtra("audio")){
			mAudioInfo = (AudioInfo)getIntent().getSerializableExtra("audio");
		}
		
		ImageView imageview_back = (ImageView)findViewById(R.id.imageview_back);
		imageview_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes without calling setResult, so the caller receives RESULT_CANCELED.
				finish();
			}
		});
		
		fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		// A fresh screen adds a new local fragment into R.id.content; a recreated one shows the
		// fragment the manager restored there.
		localFragment = (AudioLocalFragment) fragmentManager.findFragmentById(R.id.content);
		if(localFragment == null){
			localFragment = new AudioLocalFragment();
			transaction.add(R.id.content, localFragment);
		}else{
			transaction.show(localFragment);
		}
		
		transaction.commit();
	}
}
