/*
 * Lets the user pick a split point inside one video segment and returns the segment cut into a
 * left and a right part. onCreate reads the segment from the intent and places the split at half
 * its length (capped at 300000 ms). It wires a split seek bar whose release restarts
 * GetVideoFrameTask, which shows the frame at the split through an LruCache and
 * MediaMetadataRetriever. Thumbnails from PPVideoEditSdk fill the bar and supply the right part's
 * cover. The complete button checks the split and returns both parts. mVideoSegmentInfo is shared
 * state that the seek listener, the frame task and the complete button all rewrite, so its start
 * and end depend on which of them ran last.
 */
package com.zalnera.editeruisdk.activity.editer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.zalnera.editersdk.PPVideoEditSdk;
import com.zalnera.editersdk.ThumbResultCallack;
import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.view.MyVideoView;
import com.zalnera.editeruisdk.activity.view.SplitBarPressure;
import com.zalnera.editeruisdk.utils.ConstInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSplitActivity extends Activity {

	private static final String TAG = "VideoSplitActivity";

	/**
	 * Number of thumbnails requested across the whole video; the thumbnail-count and cover-index
	 * formulas scale positions by this value.
	 */
	public static final int THUMB_COUNT = 7;

	/**
	 * Smallest number of thumbnails taken for the bar; a shorter segment still gets this many
	 * before padding.
	 */
	public static final int AT_LEAST_THUMB_COUNT = 3;

	/**
	 * Created while the activity is built on the main thread, so posted runnables run there and
	 * may touch views.
	 */
	Handler mHandle = new Handler();

	private MyVideoView mVideoView;
	private SplitBarPressure mSeekBar;

	/**
	 * 用于保存正在编辑的视频片段内的关键帧的Bitmap的LruCache
	 */
	private LruCache<Integer, Bitmap> mBitmapCache;

	/**
	 * The segment's original bounds in milliseconds, kept unchanged while mVideoSegmentInfo is
	 * rewritten.
	 */
	private int m_start_pos;
	private int m_end_pos;

	private VideoSegmentInfo mVideoSegmentInfo = new VideoSegmentInfo();
	/**
	 * Split point as an offset in milliseconds from m_start_pos, not an absolute time.
	 */
	private int mCurrentSplitPosition = 0;

	/**
	 * Replaced by each non-empty thumbnail callback; null until the first one arrives.
	 */
	private ArrayList<String> thumbImgPaths;// 缩略图的路径，用于选取右段封面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.activity_video_split);

		prepareLruCache();

		// The caller must pass a VideoSegmentInfo under "video"; every later step reads it.
		mVideoSegmentInfo = (VideoSegmentInfo) getIntent().getSerializableExtra("video");

		m_start_pos = mVideoSegmentInfo.getStart_pos();
		m_end_pos = mVideoSegmentInfo.getEnd_pos();
		final VideoSegmentInfo rightInfo = ConstInfo.generateSegment(mVideoSegmentInfo);
		Log.d("SplitActivity", "come,start:" + mVideoSegmentInfo.getStart_pos() + ",end:" + mVideoSegmentInfo.getEnd_pos());
		// For example, a 400000 ms segment is limited to 300000 ms, so the bar covers at most five
		// minutes and starts at 150000 ms.
		int duration = mVideoSegmentInfo.getEnd_pos() - mVideoSegmentInfo.getStart_pos();
		if (duration > 300000) {
			duration = 300000;
		}

		/**
		 * 退出
		 */
		Button lsq_closeButton = (Button)findViewById(R.id.lsq_closeButton);
		lsq_closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(ConstInfo.VIDEO_SPLIT_RESULT);
				finish();
			}
		});

		mSeekBar = (SplitBarPressure)findViewById(R.id.seekbar);

		// The bar's maximum and its first split both come from the capped duration, so they match
		// mCurrentSplitPosition below.
		mSeekBar.setMax(1000 * ConstInfo.formatDurationIntValue(duration));
		mSeekBar.setSplitProgress(1000 * ConstInfo.formatDurationIntValue(duration / 2));
		mCurrentSplitPosition = duration / 2;
		mVideoView = (MyVideoView)findViewById(R.id.video_view);
		mVideoView.isNeedShowProgressBar(false);
		mVideoView.isNeedShowSeekBar(false);
		startTask();

		// Each drag step moves the segment start to the new split, so mVideoSegmentInfo briefly
		// holds the right part while dragging.
		mSeekBar.setOnSeekBarChangeListener(new SplitBarPressure.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SplitBarPressure seekBar, int progress) {
				mVideoSegmentInfo.setStart_pos(m_start_pos + progress);

				if (mCurrentSplitPosition != progress) {
					mCurrentSplitPosition = progress;
				}

				Log.d("SpliteActivity", "onProgressChanged ," + "prpgressLow:" + progress + ",m_start_pos:" + m_start_pos + ",mCurrentSplitPosition:" + mCurrentSplitPosition);
			}

			@Override
			public void onProgressBefore() {
			}

			@Override
			public void onProgressAfter() {
				// Posted rather than run inline; the old playback is released and any running
				// frame task cancelled before a new task shows the frame at the split.
				mHandle.post(new Runnable() {

					@Override
					public void run() {
						// 停止播放，并进入图片Task
						mVideoView.release();
						pauseTask();
						startTask();
						Log.d(ConstInfo.TAG, "after start:" + mVideoSegmentInfo.getStart_pos() + ",end:" + mVideoSegmentInfo.getEnd_pos());
					}
				});
			}
		});

		// 获取关键帧缩略图
		String videoPath = mVideoSegmentInfo.getVideopath();

		// Both callbacks below do the same work, so the bar fills from partial results and is then
		// refreshed by the final list.
		PPVideoEditSdk.getInstance().get_video_thumbs(videoPath, 200, 200, THUMB_COUNT, new ThumbResultCallack() {

			CopyOnWriteArrayList<String> thumbDatas = new CopyOnWriteArrayList<String>();

			@Override
			public void progress(ArrayList<String> data) {

				if (data != null && !data.isEmpty()) {
					thumbDatas.clear();
					thumbDatas.addAll(data);
					getValidThumbCount();
					thumbImgPaths = data;
				}

			}

			@Override
			public void result(int errcode, ArrayList<String> data) {
				if (errcode == 0 && data != null && !data.isEmpty()) {
					thumbDatas.clear();
					thumbDatas.addAll(data);
					getValidThumbCount();
					thumbImgPaths = data;
				}

			}

			// Picks how many of the seven thumbnails fall inside the segment. For example, with a
			// 70000 ms video and a 20000 ms segment, 20000 * 7 / 70000 = 2, fewer than 3, so 3 are
			// used; a 40000 ms segment gives 4.
			private void getValidThumbCount() {
				int thumbCount = (m_end_pos - m_start_pos) * THUMB_COUNT / mVideoSegmentInfo.getTotalmsecond();
				Log.d("VideoSplitActivity", ">> result >> thumb count=" + thumbCount + "m_start_pos:" + m_start_pos + "m_end_pos:" + m_end_pos);
				if (thumbCount == THUMB_COUNT) {
					mSeekBar.setImageList(thumbDatas);
				} else if (thumbCount < AT_LEAST_THUMB_COUNT) {// 小于3，则需要代码填充

					// Takes thumbnails from the left end when the segment lies no farther from the
					// video start than from its end, otherwise from the right end.
					if (m_start_pos <= mVideoSegmentInfo.getTotalmsecond() - m_end_pos) {// 取左边
						mSeekBar.setImageList(getValidThumbList(thumbDatas, AT_LEAST_THUMB_COUNT, true));
					} else {// 取右边
						mSeekBar.setImageList(getValidThumbList(thumbDatas, AT_LEAST_THUMB_COUNT, false));
					}

				} else {
					if (m_start_pos <= mVideoSegmentInfo.getTotalmsecond() - m_end_pos) {// 取左边
						mSeekBar.setImageList(getValidThumbList(thumbDatas, thumbCount, true));
					} else {// 取右边
						mSeekBar.setImageList(getValidThumbList(thumbDatas, thumbCount, false));
					}
				}
			}
		});

		Button lsq_completeButton = (Button)findViewById(R.id.lsq_completeButton);
		lsq_completeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks the range stored in mVideoSegmentInfo at this moment, which the seek
				// listener and frame task keep changing. The next branch needs both parts to
				// exceed 1000 ms: with a start of 0 and an end of 10000, the split must fall
				// strictly between 1000 and 9000.
				if (mVideoSegmentInfo.getEnd_pos() - mVideoSegmentInfo.getStart_pos() > 300000) {
					Toast.makeText(getApplicationContext(), "截取时长大于5分钟，请缩减时长", Toast.LENGTH_SHORT).show();
				} else if (mCurrentSplitPosition + m_start_pos > m_start_pos + 1000 && mCurrentSplitPosition + m_start_pos < m_end_pos - 1000) {
					// The right part's start passes through formatDurationIntValue and times 1000
					// before use, so the split written into both parts is that value rather than
					// the raw position.
					rightInfo.setStart_pos(ConstInfo.formatDurationIntValue(mCurrentSplitPosition + m_start_pos) * 1000);

					// The left part runs from the original start to the split, where the right part begins.
					mVideoSegmentInfo.setStart_pos(m_start_pos);
					mVideoSegmentInfo.setEnd_pos(rightInfo.getStart_pos());

					Log.d("SpliteActivity", "click right,start:" + rightInfo.getStart_pos() + ",end:" + rightInfo.getEnd_pos());
					Log.d("SpliteActivity", "click mCurrentSplitPosition:" + mCurrentSplitPosition);
					// 按分割位置选取右段的封面缩略图
					int index = (rightInfo.getStart_pos() * THUMB_COUNT / mVideoSegmentInfo.getTotalmsecond());
					Log.d("SpliteActivity", "click index=" + index);
					// The cover index scales the right start by the whole video: a start of 35000
					// in a 70000 ms video gives 35000 * 7 / 70000 = 3. An index past the list
					// falls back to the last thumbnail.
					if (thumbImgPaths != null && thumbImgPaths.size() > 0) {
						if (index < thumbImgPaths.size()) {
							String newCoverImgPath = thumbImgPaths.get(index);
							rightInfo.setImgpath(newCoverImgPath);
						} else {
							rightInfo.setImgpath(thumbImgPaths.get(thumbImgPaths.size() - 1));
						}

					}

					// The caller's "index" extra is passed back, defaulting to -1, so it can match
					// the two parts to the segment it sent.
					Intent it = new Intent();
					it.putExtra("leftVideo", mVideoSegmentInfo);
					it.putExtra("rightVideo", rightInfo);
					it.putExtra("index", getIntent().getIntExtra("index", -1));
					setResult(ConstInfo.VIDEO_SPLIT_RESULT, it);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "请选择合适的分割时间", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Returns at least seven paths for the bar. With three paths a, b, c, the loop inserts a copy
	 * after every second slot, giving a, a, b, b, c, c, then appends c again, so seven in all;
	 * four or five paths also end at seven.
	 */
	private CopyOnWriteArrayList<String> getValidThumbList(List<String> thumbDatas, int thumbCount, boolean fromLeft) {

		ArrayList<String> imgPathList = new ArrayList<String>();
		CopyOnWriteArrayList<String> validThumbList = new CopyOnWriteArrayList<String>();

		if (fromLeft) {
			for (int i = 0; i < thumbCount; i++) {
				imgPathList.add(thumbDatas.get(i));
			}
		} else {
			// The right branch reads indices up to THUMB_COUNT - 1, so the list must hold all
			// seven paths.
			for (int i = THUMB_COUNT - thumbCount; i < THUMB_COUNT; i++) {
				imgPathList.add(thumbDatas.get(i));
			}
		}

		int copyIndex = 0;
		while (imgPathList.size() < 6) {
			imgPathList.add(copyIndex + 1, imgPathList.get(copyIndex));
			copyIndex = copyIndex + 2;
			Log.d("VideoSplitActivity", ">> getValidThumbList >> copyIndex:" + copyIndex);
		}
		int lastIndex = imgPathList.size() - 1;
		imgPathList.add(imgPathList.get(lastIndex));
		validThumbList.addAll(imgPathList);
		return validThumbList;
	}

	/**
	 * Playback state follows the activity: resume and pause go straight to the video view.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(ConstInfo.TAG, "VideoSplitActivity onResume");
		mVideoView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(ConstInfo.TAG, "VideoSplitActivity onPause");
		mVideoView.pause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(ConstInfo.TAG, "VideoSplitActivity onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(ConstInfo.TAG, "VideoSplitActivity onStop");
	}

	/**
	 * The video view is released here, and the last frame is then recycled after the screen is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(ConstInfo.TAG, "VideoSplitActivity onDestroy");
		mVideoView.release();
		// The frame is still shown and cached until the screen goes away.
		if (mFrameAtTime != null && !mFrameAtTime.isRecycled()) {
			mFrameAtTime.recycle();
		}
	}

	/**
	 * 准备用于保存视频帧的Bitmap的LruCache，缓存为可用内存的1/8，超出后启用这样的策略：先挪除最老的那个关键帧
	 */
	private void prepareLruCache() {
		// Sizes are in kilobytes on both sides: with a 262144 KB heap limit the cache holds 32768
		// KB, about four 1920x1080 frames at 4 bytes per pixel (8100 KB each).
		int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
		int cacheSize = maxMemory / 8;
		mBitmapCache = new LruCache<Integer, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(Integer key, Bitmap bitmap) {
				// 这里就要啰嗦一下，不是用bitmap.getRowBytes() * bitmap.getHeight()然后除去1024求得的了
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * 同步Seekbar与预渲染视频里的线程Task
	 */
	private AsyncTask<Integer, Void, Bitmap> mBitmapAsyncTask;

	/**
	 * Created once, on the first frame task, and reused by later tasks.
	 */
	private MediaMetadataRetriever mDataRetriever;

	/**
	 * Each run shows the frame at the current split. Cache keys are 1000 times the absolute split
	 * in milliseconds, which is microseconds, the unit getFrameAtTime takes, so the same split
	 * hits the same entry.
	 */
	private class GetVideoFrameTask extends AsyncTask<Integer, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			if (mDataRetriever == null) {
				mDataRetriever = new MediaMetadataRetriever();
				mDataRetriever.setDataSource(mVideoSegmentInfo.getVideopath());
			}

			// Sets the segment to the left part, from the original start to the split, before the
			// video view is prepared with it.
			mVideoSegmentInfo.setStart_pos(m_start_pos);
			mVideoSegmentInfo.setEnd_pos(mCurrentSplitPosition + m_start_pos);

			mFrameAtTime = mBitmapCache.get(1000 * (mCurrentSplitPosition + m_start_pos));
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			Bitmap bitmap = null;
			// On a cache miss the frame is decoded off the main thread and stored; on a hit the
			// cached bitmap is reused.
			if (mFrameAtTime == null) {
				mFrameAtTime = mDataRetriever.getFrameAtTime(1000 * (mCurrentSplitPosition + m_start_pos));
				mBitmapCache.put(1000 * (mCurrentSplitPosition + m_start_pos), mFrameAtTime);
				bitmap = mFrameAtTime;
				Log.d(TAG, "doInBackground Not from memCache " + mBitmapCache.get(1000 * (mCurrentSplitPosition + m_start_pos)));
			} else {
				bitmap = mFrameAtTime;
				Log.d(TAG, "doInBackground From memCache");
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The view is prepared with the left part and shows the split frame as its still and
			// play-button background.
			mVideoView.prepare(mVideoSegmentInfo);
			mVideoView.setPlayRate(mVideoSegmentInfo.getSpeed());
			mVideoView.setFrameAtTime(result);
			mVideoView.setButtonPlayContainerBackground(new BitmapDrawable(result));

			// After preparing, the segment is switched to the right part, split to original end,
			// which the complete button later reads.
			mVideoSegmentInfo.setStart_pos(mCurrentSplitPosition + m_start_pos);
			mVideoSegmentInfo.setEnd_pos(m_end_pos);

		}

	}

	/**
	 * 启动预渲染图片异步Task
	 */
	private void startTask() {
		// Cancels any earlier task first, so at most one task started here is held in
		// mBitmapAsyncTask at a time.
		pauseTask();
		mBitmapAsyncTask = new GetVideoFrameTask();
		mBitmapAsyncTask.execute();
	}

	/**
	 * 停止预渲染视频Task
	 */
	private void pauseTask() {
		// cancel(true) keeps a cancelled task's onPostExecute from running, so a stale frame
		// cannot overwrite a newer split.
		if (mBitmapAsyncTask != null) {
			mBitmapAsyncTask.cancel(true);
			mBitmapAsyncTask = null;
		}
	}

	private Bitmap mFrameAtTime;
}
