/*
 * Lets the user build an ordered list of video segments from the device's scanned videos or from a
 * new recording, then either hands the list back to the caller or forwards it to
 * FinalEditerActivity. The list arrives inside the EditParam extra and lives in mVideoSegmentInfo,
 * which both grids read. The all-videos grid shows check marks for list members, and the drag grid
 * shows the list itself and can replace it after a reorder. Tapping an unselected video opens
 * VideoCutActivity, and onActivityResult adds the trimmed segment. The video scan runs behind a
 * loading dialog until a completion broadcast arrives, and a ContentObserver on external video
 * media rescans on change. onDestroy undoes each registration made in onCreate.
 */
package com.zalnera.editeruisdk.activity.editer;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.EditParam;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.record.SingleRecordActivity;
import com.zalnera.editeruisdk.activity.view.AutoSizeImageView;
import com.zalnera.editeruisdk.activity.view.MyBaseAdapter;
import com.zalnera.editeruisdk.activity.view.draggridview.DragGridView;
import com.zalnera.editeruisdk.activity.view.draggridview.DragGridViewAdapter;
import com.zalnera.editeruisdk.utils.ConstInfo;
import com.zalnera.editeruisdk.utils.VideoScanLoader;

import java.util.ArrayList;

public class VideoAddActivity extends Activity{

	ImageButton lsq_closeButton;
	TextView msg_tip;
	TextView select_tip;
	/**
	 * Posts the tip-hiding runnable and delivers VideoObserver callbacks; tip messages carry
	 * msg_tip as their token so they can be removed as a group.
	 */
	Handler mHandler = new Handler();
	
	private ImageButton lsq_completeButton;
	private GridView mAllGridView = null;
	private VideoAdapter mAllGridViewAdapter = null;
	
	private DragGridView mGridView = null;
	private DragGridViewAdapter mGridViewAdapter = null;
	
	/**
	 * Selected segments in order, shared by both grids; onCreate replaces it with the EditParam
	 * list, and the drag adapter's onDataChange replaces it again.
	 */
	ArrayList<VideoSegmentInfo> mVideoSegmentInfo = new ArrayList<VideoSegmentInfo>();
	
	EditParam mEditParam = null;
	
	/**
	 * Chooses what the complete button does: true returns the list to the caller, false opens the
	 * final editor.
	 */
	boolean mFromVideoEdit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		mFromVideoEdit = getIntent().getBooleanExtra("fromVideoEdit", false);
		
		setContentView(R.layout.activity_video_add);
		
		msg_tip = (TextView)findViewById(R.id.msg_tip);
		select_tip = (TextView)findViewById(R.id.select_tip);
		
		// The caller must supply an EditParam under "editparam", because the next line
		// dereferences it with no null check.
		mEditParam = (EditParam)getIntent().getSerializableExtra("editparam");
		mVideoSegmentInfo = mEditParam.getSegmentInfos();
		if(mVideoSegmentInfo == null)
		{
			mVideoSegmentInfo = new ArrayList<VideoSegmentInfo>();
		}
		select_tip.setText(Html.fromHtml(getString(R.string.select_tip, mVideoSegmentInfo.size())));
		
		lsq_closeButton = (ImageButton)findViewById(R.id.lsq_closeButton);
		lsq_closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing sends VIDEO_ADD_RESULT with no data intent, so the caller receives no
				// updated list.
				setResult(ConstInfo.VIDEO_ADD_RESULT);
				finish();
			}
		});
		
		ImageButton lsq_recordButton = (ImageButton)findViewById(R.id.lsq_recordButton);
		lsq_recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// New recordings are refused once the list holds MAX_COUNT_SEGMENT (4) entries.
				if(mVideoSegmentInfo.size()>=MAX_COUNT_SEGMENT)
				{
					show_tip(Html.fromHtml(getString(R.string.max_select_tip,MAX_COUNT_SEGMENT)).toString());
					return;
				}
				
				Intent intent = new Intent(VideoAddActivity.this, SingleRecordActivity.class);
				// The recorder is started with the VIDEO_CUT_RESULT request code, so its result
				// goes through the same branch of onActivityResult as a trim.
				startActivityForResult(intent,ConstInfo.VIDEO_CUT_RESULT);
			}
		});
		
		Button completeButton = (Button)findViewById(R.id.completeButton);
		completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Completing needs at least one segment.
				if(mVideoSegmentInfo.isEmpty())
				{
					show_tip(getString(R.string.empty_select_tip));
					return ;
				}
				
				if(mFromVideoEdit) {
					mEditParam.setSegmentInfos(mVideoSegmentInfo);
					
					Intent intent = new Intent();
					intent.putExtra("editparam", mEditParam);
					setResult(ConstInfo.VIDEO_ADD_RESULT, intent);
					finish();
				}
				else
				{
					mEditParam.setSegmentInfos(mVideoSegmentInfo);
					
					Intent intent = new Intent(VideoAddActivity.this, FinalEditerActivity.class);
					intent.putExtra("editparam", mEditParam);
					// If the final editor returns VIDEO_FINAL_EDITER_RESULT with data,
					// onActivityResult forwards that data to this activity's caller and finishes.
					startActivityForResult(intent, ConstInfo.VIDEO_FINAL_EDITER_RESULT);
				}
			}
		});
		
        mAllGridView = (GridView)findViewById(R.id.videolist_gridview);
        mAllGridViewAdapter = new VideoAdapter(this);
        mAllGridView.setAdapter(mAllGridViewAdapter);
	        
		mGridView = (DragGridView)findViewById(R.id.video_gridview);
		mGridViewAdapter = new DragGridViewAdapter(this,false);
		mGridView.setAdapter(mGridViewAdapter);
		mGridViewAdapter.setOnDataListener(new DragGridViewAdapter.OnDataListener() {
			@Override
			public void onDataChange() {
				// After a drag or removal in the lower grid, its data becomes the selection list,
				// and update_select_state refreshes the count and check marks.
				mVideoSegmentInfo = mGridViewAdapter.getData();
				update_select_state();
			}

			@Override
			public void onItemSelect(int dataIndex) {
			}
		});
		mGridViewAdapter.updateData(mVideoSegmentInfo);
		
    	// Universal Image Loader pauses loading while either grid scrolls or flings.
    	mAllGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
    	mGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        
		// The receiver is registered before the scan starts so the completion broadcast cannot
		// arrive unheard; the dialog stays up until that broadcast.
		registerBaseBoradcastReceiver(true);
		showLoading("");
		VideoScanLoader.getInstance().start(this.getApplicationContext());
		mVideoObserver = new VideoObserver(mHandler);
		getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mVideoObserver);
	}
	
	public void updatePictureList()
	{
		if(mAllGridViewAdapter != null)
		{
			// The adapter keeps the loader's own list object rather than a copy.
			mAllGridViewAdapter.updateVideoList(VideoScanLoader.getInstance().mVideoList);
		}
	}
	
	private BroadcastReceiver mBaseBroadcastReceiver= new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			// Only this action is handled, and it must match the action the scanner broadcasts.
			if ("com.zalnera.shortvideo.utils.VideoScanLoader.VIDEO_SCANER_COMPLETE".equals(intent.getAction())) {
				hideLoading();
				updatePictureList();
			}
		}
	};
	
	public void registerBaseBoradcastReceiver(boolean isregister) {
		if(isregister) {
			//注册广播
			IntentFilter myIntentFilter = new IntentFilter();
			myIntentFilter.addAction("com.zalnera.shortvideo.utils.VideoScanLoader.VIDEO_SCANER_COMPLETE");
			//注册广播
			registerReceiver(mBaseBroadcastReceiver, myIntentFilter);
		} else {
			unregisterReceiver(mBaseBroadcastReceiver);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mVideoObserver);
		registerBaseBoradcastReceiver(false);
		VideoScanLoader.getInstance().stop();
		// Drops a pending tip hide so it cannot run after destruction.
		mHandler.removeCallbacksAndMessages(msg_tip);
		if(mLoadingDialog !=null)
		{
			mLoadingDialog.dismiss();
		}
	}

    public class VideoAdapter extends MyBaseAdapter {
		/**
		 * Decode size for thumbnails, shared by all cells: it starts at 0 by 0 and is overwritten
		 * each time any cell's image is measured.
		 */
		private ImageSize mPoint = new ImageSize(0, 0);
    	private LayoutInflater mLayoutInflater = null;
		private ArrayList<VideoSegmentInfo> mVideoList= new ArrayList<VideoSegmentInfo>();

		public VideoAdapter(Context context) {
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void updateVideoList(ArrayList<VideoSegmentInfo> videoSegmentInfos)
		{
			// A null list clears the grid; otherwise the passed list is stored by reference.
			if (videoSegmentInfos == null) {
				mVideoList.clear();
			} else {
				mVideoList = videoSegmentInfos;
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mVideoList.size();
		}

		@Override
		public Object getItem(int position) {
			return mVideoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			PictureHolder holder = null;
			
			// Views are recycled: a new cell is inflated and its holder attached as a tag, while a
			// reused cell yields its holder back.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.layout_video_add_grid_item, null);
				holder = new PictureHolder();
				holder.time_text = (TextView)convertView.findViewById(R.id.time_text);
				holder.image = (AutoSizeImageView)convertView.findViewById(R.id.image);
				holder.image_check = (AutoSizeImageView)convertView.findViewById(R.id.image_check);
				holder.image.setOnMeasureListener(new AutoSizeImageView.OnMeasureListener() {
					@Override
					public void onMeasureSize(int width, int height) {
						mPoint = new ImageSize(width, height);
					}
				});
				
				convertView.setTag(holder);
			} else {
				holder = (PictureHolder) convertView.getTag();
			}

			final VideoSegmentInfo videoSegmentInfo = mVideoList.get(position);
			
			// Membership in the shared selection list decides whether the check mark shows.
			if(mVideoSegmentInfo.contains(videoSegmentInfo))
			{
				holder.image_check.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.image_check.setVisibility(View.GONE);
			}
			
			holder.time_text.setVisibility(View.VISIBLE);
			holder.image.setTag(videoSegmentInfo.getImgpath());
			ConstInfo.loadImage(ConstInfo.getUILFilePath(videoSegmentInfo.getImgpath()), 
					R.drawable.default_ico, mPoint, 
					holder.image, mAllGridView);
			
			// The label shows the clip's selected length, end_pos minus start_pos, as converted by
			// ConstInfo.
			holder.time_text.setText(ConstInfo.progress2TimeString(ConstInfo.formatDurationIntValue(videoSegmentInfo.getEnd_pos()-videoSegmentInfo.getStart_pos()),false));
			
			// A new listener is attached on each bind, capturing this position's segment. Tapping
			// a selected video removes it at once; tapping an unselected one opens the cutter with
			// index -1, so its result is appended.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag set on convertView is the holder, so a null tag ends the click
					// without action.
					PictureHolder holder = (PictureHolder)v.getTag();
					if (holder != null) {
						if(mVideoSegmentInfo.contains(videoSegmentInfo))
						{
							mVideoSegmentInfo.remove(videoSegmentInfo);
							update_select_state();
						}
						else
						{
							if(mVideoSegmentInfo.size()>=MAX_COUNT_SEGMENT)
							{
								show_tip(Html.fromHtml(getString(R.string.max_select_tip,MAX_COUNT_SEGMENT)).toString());
								return;
							}
							
							Intent intent = new Intent(VideoAddActivity.this,VideoCutActivity.class);
							intent.putExtra("video", videoSegmentInfo);
							intent.putExtra("index", -1);
							startActivityForResult(intent,ConstInfo.VIDEO_CUT_RESULT);
						}
					}
				}
		    });
			
			return convertView;
		}

		class PictureHolder {
			TextView time_text;
			AutoSizeImageView image;
			AutoSizeImageView image_check;
		}
	}
    
	private void show_tip(String msg)
	{
		msg_tip.setText(msg);
		msg_tip.setVisibility(View.VISIBLE);
		// An earlier tip's pending hide is dropped, so the new tip stays its full 3000 ms.
		mHandler.removeCallbacksAndMessages(msg_tip);
		// Posting at an absolute uptime with msg_tip as token lets later tips and onDestroy cancel
		// this hide.
		mHandler.postAtTime(new Runnable() {
			@Override
			public void run() {
				msg_tip.setVisibility(View.GONE);
			}
		}, msg_tip, SystemClock.uptimeMillis() + 3000);
	}
	
	/**
	 * Must follow every change to the selection list: it refreshes the count text, reloads the
	 * drag grid and redraws the check marks.
	 */
	private void update_select_state() {
		select_tip.setText(Html.fromHtml(getString(R.string.select_tip, mVideoSegmentInfo.size())));
		mGridViewAdapter.updateData(mVideoSegmentInfo);
		mAllGridViewAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cut and record results are matched by request code. An index of -1 or an index out of
		// range appends the segment; a valid index only copies start and end into the existing
		// entry. For example, with 3 entries, index 1 updates the second entry, while index 5
		// appends a fourth.
		if(requestCode == ConstInfo.VIDEO_CUT_RESULT && data!=null) {
			VideoSegmentInfo videoSegmentInfo = (VideoSegmentInfo)data.getSerializableExtra("video");
			int index = data.getIntExtra("index", -1);

			if(videoSegmentInfo !=  null)
			{
				if(index != -1 && index < mVideoSegmentInfo.size())
				{
					mVideoSegmentInfo.get(index).setEnd_pos(videoSegmentInfo.getEnd_pos());
					mVideoSegmentInfo.get(index).setStart_pos(videoSegmentInfo.getStart_pos());
				}
				else
					mVideoSegmentInfo.add(videoSegmentInfo);
				update_select_state();
			}
		}
		else if(resultCode == ConstInfo.VIDEO_FINAL_EDITER_RESULT && data != null)
		{
			Intent intent = new Intent(data);
			setResult(ConstInfo.VIDEO_FINAL_EDITER_RESULT, intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		Log.d(ConstInfo.TAG, "onBackPressed");
		super.onBackPressed();
	}

	private Dialog mLoadingDialog = null;	
	VideoObserver mVideoObserver;
	
	/**
	 * Builds the dialog only once and dismisses it before showing, so repeated calls leave one
	 * dialog visible. An empty text keeps the layout's default title.
	 */
	public void showLoading(String text)
	{
		if(mLoadingDialog == null)
		{
			mLoadingDialog = showLoadingDialog(this,text);
		}
		
		if(mLoadingDialog !=null)
		{
			mLoadingDialog.dismiss();
			if(!isFinishing())
				mLoadingDialog.show();
		}
	}
	
	/**
	 * Clearing the field makes the next showLoading build a fresh dialog; when the activity is
	 * finishing, onDestroy dismisses it instead.
	 */
	public void hideLoading() {
		if(mLoadingDialog !=null && !isFinishing())
		{
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
	}
	
    /**
     * Returns null for a null context or a finishing activity, and callers check for that. The
     * dialog is centered and dims what lies behind it to half.
     */
    private Dialog showLoadingDialog(Context context, String text) {
		Dialog dialog = null;
		if (context == null) {
			return dialog;
		} else if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (activity.isFinishing()) {
				return null;
			}
		}
		dialog = new Dialog(context, R.style.dialogcustom);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View contentView = inflater.inflate(R.layout.layout_loading_toast_small, null);
		if(!TextUtils.isEmpty(text)) {
			TextView title = ((TextView) contentView.findViewById(R.id.title));
			title.setText(text);
		}
		dialog.setContentView(contentView);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.5f;
		lp.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setContentView(contentView);
		return dialog;
    }
    
	/**
	 * Any change under external video media triggers a new scan, whose completion broadcast
	 * refreshes the grid.
	 */
	public class VideoObserver extends ContentObserver{
		public VideoObserver(Handler handler) {
			super(handler);
		}
	
		@Override
		public void onChange(boolean selfChange) {
			Log.d(ConstInfo.TAG, "VideoObserver linstener change");
			VideoScanLoader.getInstance().scanVideo();
		} 
	}
	
	/**
	 * Cap on selected segments, checked before recording and before opening the cutter.
	 */
	static final int MAX_COUNT_SEGMENT = 4;
}
