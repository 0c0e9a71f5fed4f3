/*
 * Screen for adding and editing subtitles over a video preview. It reads an EditParam from the
 * intent and works on a copy of its subtitle manager. The copy is written back into the result
 * intent only when confirm is pressed in a non-editing state. The player, seek bar, subtitle
 * overlay and edit panel share one SubtitleViewModel, which holds weak references to them and the
 * current status. The close, confirm and action buttons move that status between Normal,
 * SingleSelected, SingleNew, SingleScrolling and SingleEdit, and setStatus shows the matching
 * controls. Seek-bar thumbnails are requested per video segment and shown once every segment has
 * returned.
 */
package com.zalnera.editeruisdk.activity.subtitle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalnera.commonsdk.AlertDialogResultCallack;
import com.zalnera.commonsdk.CommonAlert;
import com.zalnera.editersdk.PPVideoEditSdk;
import com.zalnera.editersdk.SubtitleInfo;
import com.zalnera.editersdk.ThumbResultCallack;
import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.EditParam;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.view.MyVideoView;
import com.zalnera.editeruisdk.activity.view.subtitles.SubtitleEditPanel;
import com.zalnera.editeruisdk.activity.view.subtitles.SubtitlesSeekBarArea;
import com.zalnera.editeruisdk.activity.view.subtitles.VideoSubtitlesRevealView;
import com.zalnera.editeruisdk.utils.SubtitleUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 单个Activity的字幕添加控制
 */
public class SubtitleModifyActivity extends Activity implements View.OnClickListener {
    /**
     * Total thumbnail budget, shared among segments in proportion to their length.
     */
    private static final int THUMB_COUNT = 20;
    private static final int SUBTITLE_LENGTH = 15;

    private MyVideoView mVideoView;
    private SubtitlesSeekBarArea mSeekbar;

    private VideoSubtitlesRevealView mSubtitleView;
    private ImageView mActionButton;
    private SubtitleEditPanel mEditPanel;

    /**
     * Shared state between this activity and the three subtitle views. It holds the status, the
     * selected and stashed subtitles, and the subtitle manager.
     */
    private SubtitleViewModel mViewModel;

    private View mSeekAndActionArea;

    // Edittext部分
    private View mTextEditArea;
    private EditText mTextEdit;

    // Intent参数
    private EditParam mEditParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subtitle_modify);

        mVideoView = (MyVideoView) findViewById(R.id.video_view);
        mActionButton = (ImageView) findViewById(R.id.bottom_button);
        mSeekbar = (SubtitlesSeekBarArea) findViewById(R.id.seekbar_thumbnail);
        mSubtitleView = (VideoSubtitlesRevealView) findViewById(R.id.subtitle_reveal_view);
        mEditPanel = (SubtitleEditPanel) findViewById(R.id.subtitle_panel);

        mSeekAndActionArea = findViewById(R.id.subtitle_time_area);

        // The "editparam" extra is required: it is dereferenced without a null check below.
        // confirmAction returns it under the same key.
        mEditParam = (EditParam) getIntent().getSerializableExtra("editparam");

        // 所有的Controller的Model
        mViewModel = new SubtitleViewModel();
        mViewModel.initHandler(this);

        // 赋值
        mViewModel.subtitleSeekBarArea = new WeakReference<>(mSeekbar);
        mViewModel.subtitleReviewView = new WeakReference<>(mSubtitleView);
        mViewModel.subtitleModifyAcitivity = new WeakReference<>(this);
        mViewModel.videoView = new WeakReference<>(mVideoView);
        // Works on a copy, so leaving without confirming never changes the caller's subtitle
        // manager.
        mViewModel.manageModel = new SubtitleManageModel(mEditParam.getSubtitleManager());

        // 播放器和文本框，字幕view赋值
        mVideoView.prepare(mEditParam);
        mVideoView.setEnabled(false);
        mSubtitleView.setViewControllerModel(mViewModel);
        mSeekbar.setViewControllerModel(mViewModel);
        mEditPanel.setViewControllerModel(mViewModel);

        // Edittext部分
        mTextEditArea = findViewById(R.id.subtitle_text_edit_area);
        mTextEdit = (EditText) findViewById(R.id.subtitle_edit_text);

        // 赋值
        mActionButton.setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.subtitle_text_done).setOnClickListener(this);

        // 初始状态
        mViewModel.setAllStatus(SubtitleViewsStatus.Normal);

        // makeThumbnailsAndShowSeekbar reads the overlay's width and height, which are 0 until the
        // view is laid out. Posting with a 300 ms delay runs it after onCreate has returned.
        mViewModel.getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mSeekbar.setPlayPause(true); // 启动播放
                makeThumbnailsAndShowSeekbar();
            }
        }, 300);
    }


    /**
     * Splits THUMB_COUNT among segments by length, truncating and using at least one per segment.
     * Example: with a 10000 ms total, a 2500 ms segment gets 20*2500/10000 = 5 thumbnails, and a
     * 300 ms segment gets 0.6, truncated to 0 and raised to 1. Results come back per segment
     * through callbacks. They are collected in a map and only shown when every segment has
     * answered.
     */
    private void makeThumbnailsAndShowSeekbar() {
        // 先设置字幕View的宽高
        float width = mSubtitleView.getWidth();
        float height = mSubtitleView.getHeight();
        mViewModel.initReviewWidthHeight(width, height);

        // 处理缩略图
        final ArrayList<VideoSegmentInfo> videos = mEditParam.getSegmentInfos();
        long videoTotalLength = mVideoView.getDuration();
        final int videoCount = videos.size();
        // 按视频分段保存缩略图，全部返回后统一显示
        final HashMap<String, ArrayList<String>> videoThumbsMap = new HashMap<>();
        for (final VideoSegmentInfo info : videos) {
            final String videoId = info.generatedId;
            // 计算应该截取每个视频分段的多少截图
            int count = (int) ((double) THUMB_COUNT * (info.getEnd_pos() - info.getStart_pos()) / videoTotalLength);
            final int finalCount = count == 0 ? 1 : count;// 至少截取一帧
            PPVideoEditSdk.getInstance().get_video_thumbs(info.getVideopath(), 100, 100, finalCount, new ThumbResultCallack() {

                @Override
                public void result(int errcode, ArrayList<String> data) {
                    // The callback can arrive after the activity has started finishing, so the
                    // views are not touched then.
                    if (!isFinishing()) {
                        // A failed segment never enters the map, so the size check below never
                        // reaches videoCount. In that case no thumbnails are shown and the seek
                        // bar stays disabled.
                        if (data == null || data.size() == 0) {
                            Toast.makeText(SubtitleModifyActivity.this, "截图出错: " + errcode, Toast.LENGTH_LONG).show();
                            if (!SubtitleModifyActivity.this.isFinishing())
                                mSeekbar.setEnabled(false);
                        } else {
                            if (!isFinishing()) {
                                // 最多取finalCount个缩略图
                                ArrayList<String> subList = new ArrayList<>();
                                // Keeps at most finalCount paths, even if the call returned more.
                                for (int i = 0; i < data.size() && i < finalCount; i++) {
                                    subList.add(data.get(i));
                                }

                                // Keyed by generatedId, so segments need distinct ids for the map
                                // size to reach videoCount.
                                videoThumbsMap.put(videoId, subList);
                                if (videoThumbsMap.size() == videoCount) {
                                    // 更新所有缩略图显示
                                    ArrayList<String> thumbs = new ArrayList<String>();
                                    // Rebuilt in segment order, not in the order the callbacks
                                    // arrived, so thumbnails follow the timeline.
                                    for (VideoSegmentInfo info : videos) {
                                        thumbs.addAll(videoThumbsMap.get(info.generatedId));
                                    }
                                    mSeekbar.setThumbnails(thumbs);
                                }
                            }
                        }
                    }
                }

                @Override
                public void progress(ArrayList<String> paths) {

                }
            });
        }
    }

    /**
     * 设置状态
     *
     * @param status
     */
    public void setStatus(SubtitleViewsStatus status) {
        this.showHideEditText(false); // 把文本框也隐藏了
        switch (status) {
            case SingleScrolling:// 字幕滚动录制中
                mEditPanel.setVisibility(View.GONE);
                mSeekAndActionArea.setVisibility(View.VISIBLE);
                // The start icon means recording has not begun. actionButtonAction switches it to
                // the done icon on the first tap.
                mActionButton.setImageResource(R.drawable.subtitle_round_start);
                break;
            case SingleNew:
            case SingleEdit:// 改变文字，新建文字和选择已有文字进行编辑情况
                mEditPanel.setVisibility(View.VISIBLE);
                mEditPanel.refresh();
                mSeekAndActionArea.setVisibility(View.GONE);
                break;
            default:// 可以进行切换选择字幕
                mEditPanel.setVisibility(View.GONE);
                mSeekAndActionArea.setVisibility(View.VISIBLE);
                mActionButton.setImageResource(R.drawable.subtitle_round_add_text);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close) {
            this.closeAction();
        } else if (v.getId() == R.id.confirm) {
            this.confirmAction();
        } else if (v.getId() == R.id.bottom_button) {
            this.actionButtonAction();
        } else if (v.getId() == R.id.subtitle_text_done) {
            this.confirmEditText();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses the text editor. Otherwise it behaves like the close button,
        // including its confirmation dialog.
        if (mTextEditArea.getVisibility() == View.VISIBLE) {
            mTextEditArea.setVisibility(View.GONE);
        } else {
            closeAction();
        }
    }

    /**
     * 关闭键功能
     */
    private void closeAction() {
        if (mViewModel.getStatus() == SubtitleViewsStatus.SingleEdit) {// 放弃编辑，恢复暂存的字幕
            CommonAlert.showDialog(SubtitleModifyActivity.this, getString(R.string.subtitle_cancel), "", getString(R.string.cannel), getString(R.string.ok), new AlertDialogResultCallack() {

                @Override
                public void ok() {
                    // If an entry that compares equal (same create time and identifier) is still
                    // in the set, this add leaves that entry and drops the stash.
                    if (mViewModel.stashedSubtitle != null) {
                        mViewModel.manageModel.addOrSaveSubtitle(mViewModel.stashedSubtitle);
                    }
                    mViewModel.setAllStatus(SubtitleViewsStatus.Normal);
                }

                @Override
                public void cannel() {

                }
            });
        } else if (mViewModel.getStatus() == SubtitleViewsStatus.SingleNew || mViewModel.getStatus() == SubtitleViewsStatus.SingleScrolling) {
            CommonAlert.showDialog(SubtitleModifyActivity.this, getString(R.string.subtitle_cancel), "", getString(R.string.cannel), getString(R.string.ok), new AlertDialogResultCallack() {

                @Override
                public void ok() {
                    // 新创建字幕直接删除
                    mViewModel.manageModel.removeSubtitle(mViewModel.currentSelectedSubtitle);
                    mViewModel.setAllStatus(SubtitleViewsStatus.Normal);
                    // Reloads the overlay so the deleted subtitle disappears at the current
                    // position.
                    mSubtitleView.loadSubtitles(mViewModel.manageModel.getSubtitlesAtTime(mVideoView.getCurrentPosition()));
                }

                @Override
                public void cannel() {

                }
            });
        } else {
            CommonAlert.showDialog(SubtitleModifyActivity.this, getString(R.string.subtitle_back), "", getString(R.string.cannel), getString(R.string.ok), new AlertDialogResultCallack() {

                @Override
                public void ok() {
                    // Finishes without setResult, so the caller receives RESULT_CANCELED and its
                    // EditParam is not updated.
                    SubtitleModifyActivity.this.finish();
                }

                @Override
                public void cannel() {

                }
            });
        }
    }

    /**
     * 保存函数
     */
    private void confirmAction() {
        SubtitleViewsStatus status = mViewModel.getStatus();
        // SingleNew moves on to choosing the time span. The two editing states save only spans of
        // at least 1000 ms. Example: start 4000 and end 4800 gives 800, so the toast is shown and
        // the status does not change. Any other status returns the edited manager to the caller.
        switch (status) {
            case SingleNew:
                mViewModel.setAllStatus(SubtitleViewsStatus.SingleScrolling);
                break;
            case SingleEdit:
            case SingleScrolling:
                if (mViewModel.currentSelectedSubtitle.endTimeMilliSeconds - mViewModel.currentSelectedSubtitle.startTimeMilliSeconds < 1000) {
                    // 字幕长度小于1秒禁止保存
                    Toast.makeText(SubtitleModifyActivity.this, "时长太短，不能添加字幕", Toast.LENGTH_LONG).show();
                } else {
                    mViewModel.currentSelectedSubtitle = null;
                    mViewModel.stashedSubtitle = null;
                    mViewModel.setAllStatus(SubtitleViewsStatus.Normal);
                }
                break;
            default:
                mEditParam.setSubtitleManager(mViewModel.manageModel);

                // Reuses the launching intent as the result, replacing its "editparam" extra with
                // the updated one.
                Intent intent = getIntent();
                intent.putExtra("editparam", mEditParam);
                setResult(RESULT_OK, intent);

                finish();
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mViewModel.release();
        mVideoView.release();
    }

    private void actionButtonAction() {
        SubtitleViewsStatus status = mViewModel.getStatus();
        // SingleNew and SingleEdit match no case; setStatus hides the button area in those states.
        switch (status) {
            case SingleScrolling:
                // 字幕滚动录制，需要进行确认
                if (mViewModel.isScrollRecording) {
                    // The flag is cleared before confirmAction. If the span is rejected as too
                    // short, the status stays SingleScrolling and the next tap starts a new
                    // recording from the current position.
                    mViewModel.isScrollRecording = false;
                    confirmAction();
                    return;
                } else {
                    mActionButton.setImageResource(R.drawable.subtitle_round_done);
                    mViewModel.isScrollRecording = true;

                    // The first tap records the start at the current playback position and resumes
                    // playback.
                    mViewModel.currentSelectedSubtitle.startTimeMilliSeconds = mVideoView.getCurrentPosition();
                    mViewModel.subtitleSeekBarArea.get().setPlayPause(true);
                }
                break;
            case Normal:// 创建新的字幕模型
            case SingleSelected:// 已选中字幕时同样创建新的字幕
                SubtitleInfo model = SubtitleUtils.makeNewSubtitleModel(this, mVideoView.getCurrentPosition());
                mViewModel.currentSelectedSubtitle = model;
                // The new subtitle enters the manager at once. That is why closing from SingleNew
                // or SingleScrolling removes it again.
                mViewModel.manageModel.addOrSaveSubtitle(model);
                mSubtitleView.loadSubtitles(mViewModel.manageModel.getSubtitlesAtTime(mVideoView.getCurrentPosition()));
                mViewModel.setAllStatus(SubtitleViewsStatus.SingleNew);
                break;
        }
    }

    /**
     * 显示Edittext
     *
     * @param shouldShow
     */
    public void showHideEditText(boolean shouldShow) {
        if (shouldShow) {
            mTextEditArea.setVisibility(View.VISIBLE);
            mTextEdit.requestFocus();
            // Prefills the field with the selected subtitle's text, or leaves it empty when
            // nothing is selected.
            if (mViewModel.currentSelectedSubtitle != null) {
                mTextEdit.setText(mViewModel.currentSelectedSubtitle.text);
            } else {
                mTextEdit.setText("");
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mTextEdit, 0);// 显示输入法
        } else {
            // Clears the field, so any caller that needs the typed text must read it before
            // hiding.
            mTextEdit.setText("");
            mTextEdit.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTextEdit.getWindowToken(), 0);
            mTextEditArea.setVisibility(View.GONE);
        }

    }

    /**
     * 编辑字幕
     */
    private void confirmEditText() {
        // Empty input leaves the subtitle's text unchanged, but the editor still closes. The text
        // is read before showHideEditText(false) clears the field.
        if (mViewModel.currentSelectedSubtitle != null && !TextUtils.isEmpty(mTextEdit.getText().toString())) {
            mViewModel.currentSelectedSubtitle.text = mTextEdit.getText().toString();
            if (mViewModel.subtitleReviewView != null && mViewModel.subtitleReviewView.get() != null) {
                mViewModel.subtitleReviewView.get().refreshViews();// 提醒进行刷新字幕
            }
        }
        this.showHideEditText(false);
    }
}
