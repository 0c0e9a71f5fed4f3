/*
 * Edits an ordered list of video segments and hands it back to the caller. onCreate reads an
 * EditParam from the intent and copies its segments. While there are fewer than MAX_COUNT_SEGMENT
 * entries it appends a type -1 entry, then feeds the list to the draggable thumbnail grid and,
 * through ConstInfo.getVaildVideoList, to the preview player. Cut, split and speed open child
 * activities whose results onActivityResult applies to the shared list, while copy edits the list
 * in place. Each edit sets a one-shot flag and rebuilds the player, and the player's sourceChange
 * callback uses that flag to seek into the selected item instead of moving the selection.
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
import android.widget.LinearLayout;

import com.zalnera.commonsdk.AlertDialogResultCallack;
import com.zalnera.commonsdk.CommonAlert;
import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.EditParam;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.view.MyProgressView;
import com.zalnera.editeruisdk.activity.view.MyVideoView;
import com.zalnera.editeruisdk.activity.view.draggridview.DragGridView;
import com.zalnera.editeruisdk.activity.view.draggridview.DragGridViewAdapter;
import com.zalnera.editeruisdk.utils.ConstInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoEditActivity extends Activity {

    private static final String TAG = "VideoEditActivity";

    /**
     * Defers the player's release and prepare to a later message-loop pass; it is created with the
     * activity, so it posts to the main thread's looper.
     */
    Handler mHandler = new Handler();

    ImageButton lsq_closeButton;
    private ImageButton lsq_completeButton;
    /**
     * 视频编辑界面处理
     */
    private LinearLayout mFrame_cut_container;
    private LinearLayout mFrame_copy_container;
    private LinearLayout mFrame_split_container;
    private LinearLayout mFrame_speed_container;

    /**
     * 上传界面处理
     */
    private MyProgressView mUploadProgressView;
    MyVideoView mVideoView;

    private DragGridView mGridView = null;
    /**
     * 缩略图 view
     */
    private DragGridViewAdapter mGridViewAdapter = null;
    /**
     * Working list behind the grid; its last entry may be a type -1 item, so its size can be one
     * more than the number of type 0 segments the duration sum counts.
     */
    ArrayList<VideoSegmentInfo> mVideoSegmentInfo = new ArrayList<VideoSegmentInfo>();

    /**
     * 是否使用过编辑功能
     */
    boolean mIsChange = false;
    /**
     * 主要存储主界面传过来的裁剪参数
     */
    EditParam mEditParam = null;

    /**
     * One-shot flags: an edit sets one and the next sourceChange clears it. isAllCheck is
     * different: it records whether a speed applies to every segment and travels to and from the
     * speed screen.
     */
    private  boolean isCopy=false;
    private  boolean isCut=false;
    private  boolean isSplit=false;
    private  boolean isSpeedChange=false;
    private  boolean isCancel=false;
    private  boolean isAllCheck;
    private  boolean isFromAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.activity_video_edit);
        Intent intent = getIntent();
        // The launching intent must carry an EditParam under "editparam"; without it mEditParam
        // stays null and the next line throws.
        mEditParam = (EditParam) intent.getSerializableExtra("editparam");
        // Only the list is copied, so adding or removing entries leaves the param's list as it
        // was, but the segment objects are the same instances.
        mVideoSegmentInfo=new ArrayList<VideoSegmentInfo>(mEditParam.getSegmentInfos());
        isAllCheck=intent.getBooleanExtra("isAllCheck",false);
        initViews();
        // initViews must have run first, since it assigns mVideoView.
        mVideoView.prepare(mEditParam);
        mVideoView.setOnVideoListener(new MyVideoView.OnVideoListener() {
            @Override
            public void sourceChange(int seletPos) {
                // Applied before any flag check, so the rate follows whichever segment the player
                // switched to.
                mVideoView.setPlayRate(mVideoSegmentInfo.get(seletPos).getSpeed());
                Log.d(ConstInfo.TAG,"sourceChange position,copy:"+isCopy+",delete:"+
                        mGridViewAdapter.isDelete()+",mIsSplite:"+ isSplit);
                // Flags are checked in this order and only the first one set is cleared per
                // callback. Each branch except isFromAdd restarts at offset 0 of the adapter's
                // selected item, keeping the selection the edit chose.
                if (isCopy){
                    isCopy=false;
                    mVideoView.seek(0,mGridViewAdapter.getSelectItem());
                }else if (isCut){
                    isCut=false;
                    mVideoView.seek(0,mGridViewAdapter.getSelectItem());
                }else if (mGridViewAdapter.isDelete()){
                    mGridViewAdapter.setDelete(false);
                    mVideoView.seek(0,mGridViewAdapter.getSelectItem());
                } else if (isSplit){
                    isSplit=false;
                    mVideoView.seek(0,mGridViewAdapter.getSelectItem());
                }else if (isSpeedChange){
                    isSpeedChange=false;
                    mVideoView.seek(0,mGridViewAdapter.getSelectItem());
                }else if (isCancel){
                    isCancel=false;
                    mVideoView.seek(0,mGridViewAdapter.getSelectItem());
                }else if (isFromAdd){
                    isFromAdd=false;
                }
                else {
                    // No edit pending, so the selection follows the segment now playing.
                    mGridViewAdapter.setSelectItem(seletPos);

                    Log.d(TAG, ">> sourceChange >> selectPos:" + mGridViewAdapter.getSelectItem()+",speed:"+mVideoSegmentInfo.get(seletPos).getSpeed());
                    int duration=0,currentPosition=0;
                    // Sums formatDurationIntValue(end-start)*1000 over type 0 segments for the
                    // total, and over those before seletPos for the position. For example, values
                    // 2, 3 and 4 with seletPos 2 give duration 9000 and currentPosition 5000.
                    for (int i=0;i<mVideoSegmentInfo.size();i++){
                        VideoSegmentInfo info=mVideoSegmentInfo.get(i);
                        if (info.getType()==0){
                            duration+=ConstInfo.formatDurationIntValue(info.getEnd_pos()-info.getStart_pos())*1000;
                            if (i<seletPos){
                                currentPosition+=ConstInfo.formatDurationIntValue(info.getEnd_pos()-info.getStart_pos())*1000;
                            }
                        }
                    }
                    Log.d(TAG, ">> sourceChange >> validDuration:" + duration +",currentPosition:"+currentPosition);
                    mVideoView.setTextViewVideoDuration(currentPosition,duration);
                }
            }
        });

        // The type -1 entry is added only below MAX_COUNT_SEGMENT, so with four segments there is
        // none; copy and split allow a new segment only when it is the last entry.
        if (mVideoSegmentInfo != null &&  mVideoSegmentInfo.size() < MAX_COUNT_SEGMENT) {
            mVideoSegmentInfo.add(new VideoSegmentInfo(-1));
        }
        mGridViewAdapter = new DragGridViewAdapter(this,true);
        mGridView.setAdapter(mGridViewAdapter);

        mGridViewAdapter.setOnDataListener(new DragGridViewAdapter.OnDataListener(){
            @Override
            public void onDataChange() {
                // Reached after the grid changes its items; the adapter's list becomes the working
                // list.
                mIsChange = true;

                //更新数据
                mVideoSegmentInfo = mGridViewAdapter.getData();
                // ArrayList.contains compares with VideoSegmentInfo.equals, so whether the entry
                // is re-added depends on that class's equality for type -1 items.
                VideoSegmentInfo lastInfo = new VideoSegmentInfo(-1);
                if (!mVideoSegmentInfo.contains(lastInfo) && mVideoSegmentInfo.size()< MAX_COUNT_SEGMENT) {
                    mVideoSegmentInfo.add(lastInfo);
                }
                mGridViewAdapter.updateData(mVideoSegmentInfo);

                //更新视频
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mVideoView.release();
                        //更新参数
                        mEditParam.setSegmentInfos(ConstInfo.getVaildVideoList(mVideoSegmentInfo,false));
                        mVideoView.prepare(mEditParam);
                    }
                },200);
            }

            @Override
            public void onItemSelect(int pos) {
                Log.d(ConstInfo.TAG, "info:" + mVideoSegmentInfo.get(pos).toString());
                // Tapping a thumbnail restarts playback at offset 0 of that item.
                mVideoView.seek(0,pos);

            }
        });

        mGridViewAdapter.updateData(mVideoSegmentInfo);
    }

    /**
     * Opens the cut screen for the selected segment; the VIDEO_CUT_RESULT branch of
     * onActivityResult reads the "video" and "index" it returns.
     */
    private void jumpToCutActivity() {
        Intent intent = new Intent(this, VideoCutActivity.class);
        Log.d("infotostring", mVideoSegmentInfo.get(mGridViewAdapter.getSelectItem()).toString());
        intent.putExtra("video", mVideoSegmentInfo.get(mGridViewAdapter.getSelectItem()));
        intent.putExtra("index", mGridViewAdapter.getSelectItem());
        startActivityForResult(intent, ConstInfo.VIDEO_CUT_RESULT);
    }

    /**
     * Wraps the selected segment, its index, the current isAllCheck and its speed in a SpeedBean;
     * the reply is read back as "playbackSpeed", "isAllCheck" and "index".
     */
    private void jumpToSpeedActivity(){
        VideoSegmentInfo selectedInfo = mVideoSegmentInfo.get(mGridViewAdapter.getSelectItem());
        Intent intent = new Intent(this, VideoSpeedActivity.class);
        intent.putExtra("speedBean", new SpeedBean(selectedInfo,mGridViewAdapter.getSelectItem(),isAllCheck,selectedInfo.getSpeed()));
        startActivityForResult(intent, ConstInfo.VIDEO_SPEED_RESULT);

    }



    private void jumpToSpliteActivity() {
        // Splitting needs formatDurationIntValue(end-start)*1000 of the selected segment to reach
        // 3999. As in copyVideo, it also needs a type -1 entry last and a size of at most
        // MAX_COUNT_SEGMENT, which leaves room for at most three other entries.
        if (ConstInfo.formatDurationIntValue(mVideoSegmentInfo.get(mGridViewAdapter.getSelectItem()).getEnd_pos()-mVideoSegmentInfo.get(mGridViewAdapter.getSelectItem()).getStart_pos())*1000>=3999){
            if (mVideoSegmentInfo.size()<=VideoEditActivity.MAX_COUNT_SEGMENT && mVideoSegmentInfo.get(mVideoSegmentInfo.size()-1).getType()==-1){
                Intent intent = new Intent(this, VideoSplitActivity.class);
                intent.putExtra("video", mVideoSegmentInfo.get(mGridViewAdapter.getSelectItem()));
                intent.putExtra("index", mGridViewAdapter.getSelectItem());
                startActivityForResult(intent, ConstInfo.VIDEO_SPLIT_RESULT);
            }else {
                ConstInfo.showToast(this,"最大视频个数为4,请先删减视频");
            }
        }else {
            ConstInfo.showToast(this,"视频最短分割时间应大于3秒,请重新选择视频");
        }
    }

    private void copyVideo(){
        // With the type -1 entry last and a size of at most 4, there are at most three other
        // entries, so the copy raises the size to at most 5.
        if (mVideoSegmentInfo.size()<=MAX_COUNT_SEGMENT&&mVideoSegmentInfo.get(mVideoSegmentInfo.size()-1).getType()==-1){
            isCopy=true;
            int pos=0;
            pos=mGridViewAdapter.getSelectItem()+1;
            // The ConstInfo.generateSegment result goes right after the selected item and becomes
            // the new selection; isCopy makes the next sourceChange seek to it.
            mVideoSegmentInfo.add(pos,ConstInfo.generateSegment(mVideoSegmentInfo.get(mGridViewAdapter.getSelectItem())));
            mGridViewAdapter.setSelectItem(pos);
            Log.d("videoInfo copy","start:"+mVideoSegmentInfo.get(pos).getStart_pos()+",end:"+mVideoSegmentInfo.get(pos).getEnd_pos());
            // The player is rebuilt synchronously here, unlike the posted rebuild after child
            // results.
            mVideoView.release();
            //更新参数
            mEditParam.setSegmentInfos(ConstInfo.getVaildVideoList(mVideoSegmentInfo,false));
            mVideoView.prepare(mEditParam);
            // At size 5 the grid gets the getVaildVideoList result instead of the raw list; the
            // check above keeps the size from going beyond 5.
            if (mVideoSegmentInfo.size() <= MAX_COUNT_SEGMENT) {
                mGridViewAdapter.updateData(mVideoSegmentInfo);
            }else if (mVideoSegmentInfo.size() == MAX_COUNT_SEGMENT+1){
                mGridViewAdapter.updateData(ConstInfo.getVaildVideoList(mVideoSegmentInfo,false));
            }
        }else {
            ConstInfo.showToast(this,"最大视频个数为4,请先删减视频");
        }

    }

    /**
     * Same confirmation as onBackPressed, but finishes directly when nothing changed.
     */
    private void closeEdit(){
        if (mIsChange) {
            CommonAlert.showDialog(this,
                    getString(R.string.exit_video_edit_tip),
                    "",
                    getString(R.string.cannel),
                    getString(R.string.ok),
                    new AlertDialogResultCallack() {
                        @Override
                        public void cannel() {
                        }

                        @Override
                        public void ok() {
                            finish();
                        }
                    });
        } else {
            finish();
        }
    }

    private void completeEdit(){
        //更新参数
        mEditParam.setSegmentInfos(ConstInfo.getVaildVideoList(mVideoSegmentInfo,false));
        Intent data=new Intent();
        data.putExtra("editparam",mEditParam);
        data.putExtra("isAllCheck", isAllCheck);
        // The result code is VIDEO_EDIT_RESULT rather than RESULT_OK, so the caller must match
        // that value as the resultCode.
        this.setResult(ConstInfo.VIDEO_EDIT_RESULT, data);
        finish();
    }

    /**
     * Counts grid entries, including the type -1 one.
     */
    static final int MAX_COUNT_SEGMENT=4;
    /**
     * 编辑功能按钮及关闭、完成按钮的点击处理
     */
    private View.OnClickListener mEditerFunctionBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mFrame_cut_container) {
                jumpToCutActivity();
            } else if (v == mFrame_copy_container) {
                copyVideo();
            } else if (v == mFrame_split_container) {
                jumpToSpliteActivity();
            } else if (v == mFrame_speed_container) {
                jumpToSpeedActivity();
            }else if (v == lsq_closeButton) {
                closeEdit();
            }else if (v == lsq_completeButton) {
                completeEdit();
            }
        }
    };


    /**
     * Must run before anything uses mVideoView or mGridView; all six clickable views share one
     * listener.
     */
    private void initViews() {
        mFrame_cut_container = (LinearLayout) findViewById(R.id.frame_cut_container);
        mFrame_cut_container.setOnClickListener(mEditerFunctionBtnListener);
        mFrame_copy_container = (LinearLayout) findViewById(R.id.frame_copy_container);
        mFrame_copy_container.setOnClickListener(mEditerFunctionBtnListener);
        mFrame_split_container = (LinearLayout) findViewById(R.id.frame_split_container);
        mFrame_split_container.setOnClickListener(mEditerFunctionBtnListener);
        mFrame_speed_container = (LinearLayout) findViewById(R.id.frame_speed_container);
        mFrame_speed_container.setOnClickListener(mEditerFunctionBtnListener);
        lsq_closeButton = (ImageButton) findViewById(R.id.lsq_closeButton);
        lsq_closeButton.setOnClickListener(mEditerFunctionBtnListener);
        lsq_completeButton = (ImageButton) findViewById(R.id.lsq_completeButton);
        lsq_completeButton.setOnClickListener(mEditerFunctionBtnListener);

        mUploadProgressView = (MyProgressView) findViewById(R.id.upload_progress);
        mVideoView = (MyVideoView) findViewById(R.id.video_view);
        mVideoView.isNeedShowProgressBar(false);
        mVideoView.isNeedShowSeekBar(true);

        mGridView = (DragGridView) findViewById(R.id.video_gridview);//缩略图
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(ConstInfo.TAG,"VideoEditActivity onResume");
        // The player follows the activity: resumed here, paused in onPause, released in onDestroy.
        mVideoView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(ConstInfo.TAG,"VideoEditActivity onPause");
        mVideoView.pause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(ConstInfo.TAG,"VideoEditActivity onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(ConstInfo.TAG,"VideoEditActivity onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(ConstInfo.TAG,"VideoEditActivity onDestroy");
        mVideoView.release();
    }

    @Override
    public void onBackPressed() {
        Log.d(ConstInfo.TAG,"onBackPressed");

        if (mIsChange) {
            CommonAlert.showDialog(VideoEditActivity.this,
                    getString(R.string.exit_video_edit_tip),
                    "",
                    getString(R.string.cannel),
                    getString(R.string.ok),
                    new AlertDialogResultCallack() {
                        @Override
                        public void cannel() {
                        }

                        @Override
                        public void ok() {
                            finish();
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(ConstInfo.TAG,"requestCode:"+requestCode);
        // Cut copies the returned start, end and image path into the segment at index and keeps
        // its other fields, such as speed; an index of -1 or past the end appends the returned
        // segment instead.
        if (requestCode == ConstInfo.VIDEO_CUT_RESULT && data != null) { //编辑界面裁剪编辑

            mIsChange = true;
            isCut = true;

            VideoSegmentInfo newVideo = (VideoSegmentInfo) data.getSerializableExtra("video");
            int index= data.getIntExtra("index",-1);

            if (newVideo != null) {
                if (index!=-1 && index<mVideoSegmentInfo.size()){
                    mVideoSegmentInfo.get(index).setEnd_pos(newVideo.getEnd_pos());
                    mVideoSegmentInfo.get(index).setStart_pos(newVideo.getStart_pos());
                    mVideoSegmentInfo.get(index).setImgpath(newVideo.getImgpath());
                }else {
                    mVideoSegmentInfo.add(newVideo);
                }
                Log.d("videoInfo","start:"+mVideoSegmentInfo.get(index).getStart_pos()+",end:"+mVideoSegmentInfo.get(index).getEnd_pos());
            }

        } else if (requestCode == ConstInfo.VIDEO_ADD_RESULT && data != null) { //添加视频后返回
            mIsChange = true;
            // Makes the next sourceChange leave both playback and selection alone.
            isFromAdd = true;
            EditParam newParam = (EditParam) data.getSerializableExtra("editparam");

            if (newParam != null) {
                // Replaces the working list with the returned segments and re-adds the type -1
                // entry below MAX_COUNT_SEGMENT; mEditParam is updated only in the posted
                // runnable.
                mVideoSegmentInfo = new ArrayList<VideoSegmentInfo>(newParam.getSegmentInfos());
                if (mVideoSegmentInfo.size() < MAX_COUNT_SEGMENT) {
                    mVideoSegmentInfo.add(new VideoSegmentInfo(-1));
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mVideoView.release();
                        //更新参数
                        mEditParam.setSegmentInfos(ConstInfo.getVaildVideoList(mVideoSegmentInfo,false));
                        mVideoView.prepare(mEditParam);
                    }
                });
            }
        }else if (requestCode == ConstInfo.VIDEO_SPLIT_RESULT && data != null) { //编辑界面-视频分割
            mIsChange = true;
            isSplit = true;
            VideoSegmentInfo leftVideo= (VideoSegmentInfo) data.getSerializableExtra("leftVideo");
            VideoSegmentInfo rightVideo= (VideoSegmentInfo) data.getSerializableExtra("rightVideo");
            Log.d("VideoEditActivityinfo","leftVideo start:"+leftVideo.getStart_pos()+",leftVideo end:"+leftVideo.getEnd_pos());

            int index=data.getIntExtra("index",-1);

            if(leftVideo!=null){
                if (index!=-1 && index<mVideoSegmentInfo.size()){
                    // Inserts the right half after index and writes the left half's end into the
                    // existing segment. Its start comes from the adapter's selected item, which is
                    // the index the split screen got unless the selection has moved since.
                    mVideoSegmentInfo.add(index+1,rightVideo);
                    mVideoSegmentInfo.get(index).setEnd_pos(leftVideo.getEnd_pos());
                    mVideoSegmentInfo.get(index).setStart_pos(mVideoSegmentInfo.get(mGridViewAdapter.getSelectItem()).getStart_pos());
                }else {
                    mVideoSegmentInfo.add(leftVideo);
                }
                // Selection moves to the right half, so splitting item 1 selects item 2.
                mGridViewAdapter.setSelectItem(index + 1);
            }
        }else if(requestCode == ConstInfo.VIDEO_SPEED_RESULT &&  data != null){
            mIsChange = true;
            isSpeedChange = true;
            float playbackSpeed = data.getFloatExtra("playbackSpeed", 1.0f);
            isAllCheck=data.getBooleanExtra("isAllCheck",false);
            int index=data.getIntExtra("index",-1);
            Log.d(ConstInfo.TAG,"playbackSpeed:"+ playbackSpeed);
            // With isAllCheck every entry gets the speed, the type -1 one included; otherwise only
            // the entry at index does.
            if (isAllCheck){
                for (VideoSegmentInfo info:mVideoSegmentInfo){
                    info.setSpeed(playbackSpeed);
                }
            }else {
                mVideoSegmentInfo.get(index).setSpeed(playbackSpeed);
            }
        }else if (resultCode!=0 && data==null){
            isCancel=true;
        }
        // Every result, matched or not, rebuilds the player from the current list on the next
        // message-loop pass.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mVideoView.release();
                //更新参数
                mEditParam.setSegmentInfos(ConstInfo.getVaildVideoList(mVideoSegmentInfo,false));
                mVideoView.prepare(mEditParam);
            }
        });
        // Copy or split can leave four segments plus the type -1 entry; at size 5 the grid gets
        // the getVaildVideoList result, and any larger size leaves the grid as it was.
        if (mVideoSegmentInfo.size() <= MAX_COUNT_SEGMENT) {
            mGridViewAdapter.updateData(mVideoSegmentInfo);
        }else if (mVideoSegmentInfo.size() == MAX_COUNT_SEGMENT+1){
            mGridViewAdapter.updateData(ConstInfo.getVaildVideoList(mVideoSegmentInfo,false));
        }
    }

    /**
     * Serializable so it can go to the speed screen as the "speedBean" intent extra.
     */
    static class SpeedBean implements Serializable{
        VideoSegmentInfo videoSegmentInfo;
        int selectPosition;
        boolean isAllCheck;
        float speed;

        public SpeedBean(VideoSegmentInfo videoSegmentInfo, int selectPosition, boolean isAllCheck,float speed) {
            this.videoSegmentInfo = videoSegmentInfo;
            this.selectPosition = selectPosition;
            this.isAllCheck = isAllCheck;
            this.speed=speed;
        }
    }

}
