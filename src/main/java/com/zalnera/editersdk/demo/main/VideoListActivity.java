/*
 * Shows a paged grid of videos loaded from the REST API: pulling down reloads from page 1, and
 * pulling up appends the next page. Both gestures call getDatas, which requests a page from
 * PPYRestApi.get_video_list. Its callback switches to the UI thread to hide the loading tip, end
 * the refresh animation, update mVideoArrayList and the adapter, and show or hide the empty view.
 * Tapping a cell asks for that video's play URL and, if it gets one, opens PlayVideoActivity with
 * it. mPageIndex is the shared paging state; it advances only when a page is accepted.
 */
package com.zalnera.editersdk.demo.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zalnera.commonsdk.CommonLoadingTip;
import com.zalnera.editersdk.demo.CommonUtils;
import com.zalnera.editersdk.demo.R;
import com.zalnera.editersdk.demo.control.ArrayListResultCallack;
import com.zalnera.editersdk.demo.control.PPYRestApi;
import com.zalnera.editersdk.demo.model.VideoItemInfo;
import com.zalnera.editersdk.demo.view.EmptyViewHelper;
import com.zalnera.editersdk.demo.view.MyBaseAdapter;
import com.zalnera.editersdk.demo.view.library.ILoadingLayout;
import com.zalnera.editersdk.demo.view.library.PullToRefreshBase;
import com.zalnera.editersdk.demo.view.library.PullToRefreshGridView;

import java.util.ArrayList;

public class VideoListActivity extends Activity {
    private PullToRefreshGridView mPullRefreshGridView;
    private PictureAdapter mVideoListAdapter;
    private ArrayList<VideoItemInfo> mVideoArrayList = new ArrayList<VideoItemInfo>();
    CommonLoadingTip commonLoadingTip ;
    private EmptyViewHelper mEmptyViewHelper;

    private int mType =1;
    /**
     * Next page to request. It is reset to 1 on refresh and goes up by one for each accepted page,
     * so after a refresh it is 2 and the first pull-up asks for page 2.
     */
    private int mPageIndex =1;
    /**
     * Items asked for per page.
     */
    private final int PAGE_PER_SIZE = 10;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        commonLoadingTip = new CommonLoadingTip(this);
        mEmptyViewHelper = new EmptyViewHelper(this);
        // The empty view's text and image are set once here; later code only toggles it through
        // showEmptyView.
        mEmptyViewHelper.update(getString(R.string.empty_shortvideo_tip),R.drawable.empty);
        
        mPullRefreshGridView = (PullToRefreshGridView)findViewById(R.id.pull_refresh_grid);
        
        ImageView imageview_back= (ImageView)findViewById(R.id.imageview_back);
        imageview_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Must follow the findViewById above, because initIndicator configures
        // mPullRefreshGridView.
        initIndicator();

        // The adapter starts out sharing the same list object as mVideoArrayList.
        mVideoListAdapter = new PictureAdapter(mVideoArrayList);
        mPullRefreshGridView.setAdapter(mVideoListAdapter);
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                Log.d("VideoListActivity", "onPullDownToRefresh");
                // Abbreviated date and time of this pull, shown as the header's last-updated text.
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getDatas(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                Log.d("VideoListActivity", "onPullUpToRefresh");            
                getDatas(false);
            }
        });
        // The tip is shown before the first load and hidden in both callback branches, whether or
        // not the request succeeded.
        commonLoadingTip.showLoading("");
        getDatas(true);
    }
    private void initIndicator() {
        // The two flag pairs pick the start and end loading layouts, so the pull-down header and
        // pull-up footer get separate labels.
        ILoadingLayout startLabels = mPullRefreshGridView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("往下拉");
        startLabels.setRefreshingLabel("正在刷新...");
        startLabels.setReleaseLabel("松开");

        ILoadingLayout endLabels = mPullRefreshGridView.getLoadingLayoutProxy(false, true);            
        endLabels.setPullLabel("往上拉.");
        endLabels.setRefreshingLabel("正在加载...");
        endLabels.setReleaseLabel("松开");
    }
    /**
     * Created with the activity on the main thread, so Runnables posted to it run on the UI
     * thread; the play-URL callback relies on this before starting an activity.
     */
    private Handler mHandler = new Handler();
    public class PictureAdapter extends MyBaseAdapter {
        private ArrayList<VideoItemInfo> mVideoList = new ArrayList<VideoItemInfo>();
        public PictureAdapter( ArrayList<VideoItemInfo> arrayList) {
            // Keeps the passed list itself rather than a copy, so later changes to that list
            // appear after notifyDataSetChanged.
            mVideoList = arrayList;
        }

        /**
         * Only swaps the reference and does not redraw; getDatas calls notifyDataSetChanged right
         * after it.
         */
        public void update(ArrayList<VideoItemInfo> arrayList){
            mVideoList = arrayList;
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
            // A view is inflated only when none is recycled; the holder stored in the tag saves
            // repeating findViewById on reused cells.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_grid_item, null);

                holder = new PictureHolder();

                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.create_time_text =(TextView)convertView.findViewById(R.id.create_time_text);
                convertView.setTag(holder);

            } else {
                holder = (PictureHolder) convertView.getTag();
            }
            final VideoItemInfo videoItemInfo = mVideoList.get(position);
            // Loads the thumbnail at a 100x100 target size, showing default_ico until it arrives.
            CommonUtils.loadImage(videoItemInfo.getImageurl(), R.drawable.default_ico, new ImageSize(100, 100),holder.image,mPullRefreshGridView);
            holder.create_time_text.setText(videoItemInfo.getCreate_time_text());
            // The listener is set again on every bind, so a recycled cell opens the item now at
            // this position and not the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PPYRestApi.get_play_url(videoItemInfo.getChannelwebid(),new PPYRestApi.StringResultCallack() {
                        @Override
                        public void result(int errcode, final String data) {
                            // The player opens only when errcode is 0 and the URL is non-empty;
                            // any other result leaves the tap with no effect.
                            if(errcode ==0 && data!=null &&!data.isEmpty()){
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(VideoListActivity.this, PlayVideoActivity.class);
                                        intent.putExtra("playUrl",data );
                                        startActivity(intent);
                                    }
                                });
                            }
                        }
                    });
                }
            });
            return convertView;
        }

        class PictureHolder {
            ImageView image;
            TextView create_time_text;
        }
    }
    /**
     * Fetches one page and applies it on the UI thread; isrefresh picks between replacing the list
     * from page 1 and appending the page at mPageIndex.
     */
    private void getDatas(boolean isrefresh){
        if(isrefresh){
            // Reset before the request, so a refresh always asks for page 1.
            mPageIndex =1;
            PPYRestApi.get_video_list(mPageIndex, PAGE_PER_SIZE, new ArrayListResultCallack<VideoItemInfo>() {
                @Override
                public void result(final int errcode,final ArrayList<VideoItemInfo> result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            commonLoadingTip.hideLoading();
                            mPullRefreshGridView.onRefreshComplete();
                            // A refresh accepts any non-null result, including an empty one, which
                            // clears the grid and still moves mPageIndex to 2.
                            if(errcode ==0 && result!=null  ){
                                mPageIndex++;
                                // mVideoArrayList now points to the result list, and the adapter
                                // is given the same object; later addAll calls append into the
                                // list the grid shows.
                                mVideoArrayList = result;
                                mVideoListAdapter.update(mVideoArrayList);
                                mVideoListAdapter.notifyDataSetChanged();
                            }
                            // Reflects the whole list after either outcome; on failure the
                            // previous items stay and so does the empty-view state.
                            mEmptyViewHelper.showEmptyView(mVideoArrayList.isEmpty());
                        }
                    });
                }
            });
        }else{
            PPYRestApi.get_video_list(mPageIndex, PAGE_PER_SIZE, new ArrayListResultCallack<VideoItemInfo>() {
                @Override
                public void result(final int errcode,final ArrayList<VideoItemInfo> result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            commonLoadingTip.hideLoading();
                            mPullRefreshGridView.onRefreshComplete();
                            // Load-more also needs a non-empty page; an empty or failed page
                            // leaves mPageIndex unchanged, so the next pull-up asks for the same
                            // page again.
                            if(errcode ==0 && result!=null && !result.isEmpty()){
                                mPageIndex++;
                                // For example, 10 items from page 1 plus 7 from page 2 gives 17
                                // cells, and mPageIndex becomes 3.
                                mVideoArrayList.addAll(result);
                                mVideoListAdapter.update(mVideoArrayList);
                                mVideoListAdapter.notifyDataSetChanged();
                            }
                            mEmptyViewHelper.showEmptyView(mVideoArrayList.isEmpty());
                        }
                    });
                }
            });
        }
    }
  
}
