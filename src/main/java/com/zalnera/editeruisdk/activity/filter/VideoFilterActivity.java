/*
 * Lets the user pick one of six filter effects for each segment of the video carried in the
 * incoming EditParam, with a live preview. Segments are copied into mVideos and their filters are
 * snapshotted before any change. A tap on the filter strip writes an effect into the selected
 * segment, or into every segment while "apply all" is checked, and pushes it to the preview. The
 * segment grid and the preview's own source changes both move the selection, and both lists redraw
 * from it. Confirming writes the segments back and returns RESULT_OK, while closing or back
 * restores the snapshot and returns nothing.
 */
package com.zalnera.editeruisdk.activity.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.EditParam;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.view.HorizontalListView;
import com.zalnera.editeruisdk.activity.view.MyVideoView;
import com.zalnera.editeruisdk.utils.ConstInfo;

import java.util.ArrayList;

public class VideoFilterActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private MyVideoView mVideoView;
	private HorizontalListView mFilterListView;
	private GridView mVideoListView;
	/**
	 * Mirrors the check box and decides whether a filter tap affects one segment or all of them.
	 */
	private boolean isAllApply = false;
	private CheckBox mCbApplyAll;
	private EditParam mEditParam;
	/**
	 * Index into mVideos; it starts at 0, so drawing the filter strip assumes at least one
	 * segment.
	 */
	private int mVideoSelectedIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_filter);

		findViewById(R.id.close).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
		mCbApplyAll = (CheckBox) findViewById(R.id.apply_all);
		mCbApplyAll.setOnCheckedChangeListener(this);

		// Overwrites the six-slot array from the field initializer, which ran at construction. The
		// strip reads names by position, so the resource needs at least six entries.
		mFilterNames = getResources().getStringArray(R.array.filter_names);

		Intent intent = getIntent();
		mEditParam = (EditParam) intent.getSerializableExtra("editparam");

		mVideoView = (MyVideoView) findViewById(R.id.video_view);
		mVideoView.isNeedShowProgressBar(false);
		mVideoView.isNeedShowSeekBar(true);
		// The preview reports when it moves to another segment, and the selection follows so both
		// lists highlight it.
		mVideoView.setOnVideoListener(new MyVideoView.OnVideoListener() {
			@Override
			public void sourceChange(int index) {
				mVideoSelectedIndex = index;
				mVideoAdapter.notifyDataSetChanged();
				mFilterAdapter.notifyDataSetChanged();
			}
		});

		mFilterListView = (HorizontalListView) this.findViewById(R.id.filters);
		// The adapters are field initializers created with the activity object, so they exist
		// before onCreate attaches them.
		mFilterListView.setAdapter(mFilterAdapter);

		mVideoListView = (GridView) this.findViewById(R.id.videos);
		mVideoListView.setAdapter(mVideoAdapter);
		// addAll copies references, so later setFilterEffect calls change the very objects the
		// parameter returned.
		mVideos.addAll(mEditParam.getSegmentInfos());
		mVideoAdapter.notifyDataSetChanged();
		mVideoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// A grid tap changes the selection and restarts the preview on that segment.
				mVideoSelectedIndex = index;
				mVideoAdapter.notifyDataSetChanged();
				mFilterAdapter.notifyDataSetChanged();
				reloadVideoView();
			}
		});

		mFilterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A position maps to an effect through mEffects: tapping the third thumbnail
				// applies effect 2.
				if (isAllApply == false) {
					VideoSegmentInfo video = mVideos.get(mVideoSelectedIndex);
					video.setFilterEffect(mEffects[position]);

					mFilterAdapter.notifyDataSetChanged();
					mVideoView.setVideoFilter(mVideoSelectedIndex, mEffects[position]);
				} else {
					// With apply-all on, each segment gets the effect and the preview is told once
					// per index.
					for (int i = 0; i < mVideos.size(); i++) {
						VideoSegmentInfo video = mVideos.get(i);
						video.setFilterEffect(mEffects[position]);
						mFilterAdapter.notifyDataSetChanged();
						mVideoView.setVideoFilter(i, mEffects[position]);
					}
				}
			}
		});

		// 关闭时恢复原附加的滤镜
		for (int i = 0; i < mVideos.size(); i++) {
			// The snapshot keeps the order of mVideos, which closeAction relies on to restore
			// filters by index.
			VideoSegmentInfo video = mVideos.get(i);
			mOriginalVideoFilters.add(Integer.valueOf(video.getFilterEffect()));
		}

		mVideoView.prepare(mEditParam);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.close) {
			closeAction();
		} else if (v.getId() == R.id.confirm) {
			confirmAction();
		}
	}

	@Override
	public void onBackPressed() {
		closeAction();
	}

	private void closeAction() {

		// Changes were made on the shared segment objects, so leaving without confirming puts each
		// snapshotted effect back, and no result is set.
		for (int i = 0; i < mVideos.size(); i++) {
			VideoSegmentInfo video = mVideos.get(i);
			video.setFilterEffect(mOriginalVideoFilters.get(i));
		}

		finish();
	}

	private void confirmAction() {
		mEditParam.setSegmentInfos(mVideos);

		// The launching intent is reused as the result, with its editparam extra replaced by the
		// updated parameter.
		Intent data = getIntent();
		data.putExtra("editparam", mEditParam);

		setResult(RESULT_OK, data);

		finish();
	}

	private int mFilterImgIds[] = { R.drawable.filter_0, R.drawable.filter_1, R.drawable.filter_2, R.drawable.filter_3, R.drawable.filter_4, R.drawable.filter_5 };
	private int mEffects[] = { 0, 1, 2, 3, 4, 5 };
	private String mFilterNames[] = new String[6];
	private ArrayList<VideoSegmentInfo> mVideos = new ArrayList<VideoSegmentInfo>();

	private BaseAdapter mFilterAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// Six entries, one per drawable; mEffects and mFilterNames are read at the same
			// position.
			return mFilterImgIds.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(VideoFilterActivity.this, R.layout.layout_video_filter_item, null);
				holder = new ViewHolder();
				holder.cover = convertView.findViewById(R.id.cover);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The cover marks the filter the selected segment currently has.
			VideoSegmentInfo video = mVideos.get(mVideoSelectedIndex);
			int currentEffect = mEffects[position];
			if (currentEffect == video.getFilterEffect()) {
				holder.cover.setVisibility(View.VISIBLE);
			} else {
				holder.cover.setVisibility(View.GONE);
			}

			holder.text.setText(mFilterNames[position]);
			holder.image.setImageResource(mFilterImgIds[position]);

			return convertView;

		}
	};

	private ArrayList<Integer> mOriginalVideoFilters = new ArrayList<Integer>();

	private BaseAdapter mVideoAdapter = new BaseAdapter() {

		// Fixed 200 by 200 size handed to the image loader for thumbnails.
		private ImageSize mPoint = new ImageSize(200, 200);

		@Override
		public int getCount() {
			return mVideos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(VideoFilterActivity.this, R.layout.layout_filter_video_item, null);

				holder = new ViewHolder();
				holder.cover = convertView.findViewById(R.id.cover);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The cover marks the selected segment.
			if (position == mVideoSelectedIndex) {
				holder.cover.setVisibility(View.VISIBLE);
			} else {
				holder.cover.setVisibility(View.GONE);
			}

			VideoSegmentInfo info = mVideos.get(position);

			holder.image.setTag(info.getImgpath());
			ConstInfo.loadImage(ConstInfo.getUILFilePath(info.getImgpath()), R.drawable.default_ico, mPoint, holder.image, null);
			// The label shows the segment length, end minus start, converted and formatted.
			holder.text.setText(ConstInfo.progress2TimeString(ConstInfo.formatDurationIntValue(info.getEnd_pos() - info.getStart_pos()), false));

			return convertView;
		}
	};

	/**
	 * Shared by both adapters, since both item layouts have cover, image and text views.
	 */
	private class ViewHolder {
		public View cover;
		public ImageView image;
		public TextView text;
	}

	private void reloadVideoView() {
		// Pauses, seeks with offset 0 and the selected index, then reapplies that segment's stored
		// filter so the preview matches the model.
		mVideoView.pause();
		mVideoView.seek(0, mVideoSelectedIndex);

		mVideoView.setVideoFilter(mVideoSelectedIndex, mVideos.get(mVideoSelectedIndex).getFilterEffect());
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean checked) {
		isAllApply = checked;

		// Checking copies the selected segment's effect to every segment and redraws both lists,
		// changing only the model and lists here. Unchecking redraws and restarts the preview on
		// the selected segment, and the copied effects stay.
		if (checked) {
			int effect = mVideos.get(mVideoSelectedIndex).getFilterEffect();
			for (VideoSegmentInfo video : mVideos) {
				video.setFilterEffect(effect);
			}
			mFilterAdapter.notifyDataSetChanged();
			mVideoAdapter.notifyDataSetChanged();
		} else {
			mVideoAdapter.notifyDataSetChanged();
			mFilterAdapter.notifyDataSetChanged();
			reloadVideoView();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the preview when the screen is destroyed.
		mVideoView.release();

	}

}
