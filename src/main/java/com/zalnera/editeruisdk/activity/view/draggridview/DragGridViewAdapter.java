/*
 * Adapts a list of video segments into grid cells and applies the grid's drag, click and delete
 * callbacks to that list. getView draws each segment as a thumbnail with its duration, or as an
 * add tile for a type -1 item when the select border is on. The border flag picks the click
 * behaviour: without it a tap opens the cut screen, and with it a tap opens the add screen or
 * moves the selection. Reorders and deletes change the shared list in place, redraw the grid and
 * notify OnDataListener. The delete path also shifts the selected index so it stays on the same
 * segment.
 */
package com.zalnera.editeruisdk.activity.view.draggridview;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.EditParam;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.editer.VideoAddActivity;
import com.zalnera.editeruisdk.activity.editer.VideoCutActivity;
import com.zalnera.editeruisdk.activity.view.AutoSizeImageView;
import com.zalnera.editeruisdk.activity.view.MyBaseAdapter;
import com.zalnera.editeruisdk.utils.ConstInfo;

import java.util.ArrayList;

public class DragGridViewAdapter extends MyBaseAdapter implements DragGridBaseAdapter {


    public interface OnDataListener {
        void onDataChange();
        void onItemSelect(int select);
    }

    /**
     * Inflates rows and starts the cut and add screens with startActivityForResult, so their
     * results come back to this activity.
     */
    private Activity mParentActivity;

    /**
     * Shared by all rows and replaced by whichever image view last reported its measured size. It
     * starts at 0x0, so loads made before any measure use that size.
     */
    private ImageSize mImageSize = new ImageSize(0, 0);
    private LayoutInflater mLayoutInflater = null;
    /**
     * -1 hides no row; any row whose position equals this value is drawn INVISIBLE.
     */
    private int mHidePosition = -1;
    /**
     * updateData stores the caller's list itself and getData returns it, so the adapter and its
     * caller work on the same list.
     */
    ArrayList<VideoSegmentInfo> mVideoSegmentInfo = new ArrayList<>();
    /**
     * Index of the highlighted segment. It is only drawn when the select border is on.
     */
    private int mLastSelectIndex = 0;

    /**
     * Fixed at construction. It decides whether type -1 items act as an add tile, whether taps
     * select or open the cut screen, and whether swaps are limited.
     */
    private boolean mIsShownSelectBorder;

    /**
     * Set to true by every successful onClickDelete and cleared only through setDelete.
     */
    private boolean mIsDelete =  false ;

    private OnDataListener mDataListener;

    public DragGridViewAdapter(Activity context, boolean isShownSelectBorder) {
        this.mParentActivity = context;
        mLayoutInflater = LayoutInflater.from(context);
        mIsShownSelectBorder = isShownSelectBorder;
    }

    public boolean isDelete(){
        return mIsDelete;
    }
    public void setDelete(boolean delete){
        mIsDelete = delete;
    }
    public void setOnDataListener(OnDataListener listener) {
        mDataListener = listener;
    }

    public void setSelectItem(int select) {
        mLastSelectIndex = select;
        notifyDataSetChanged();
    }

    public int getSelectItem() {
        return mLastSelectIndex;
    }

    public ArrayList<VideoSegmentInfo> getData() {
        return mVideoSegmentInfo;
    }

    /**
     * A null list is ignored, and the current list and view stay as they are.
     */
    public void updateData(ArrayList<VideoSegmentInfo> videoSegmentInfo) {
        if (videoSegmentInfo != null) {
            this.mVideoSegmentInfo = videoSegmentInfo;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mVideoSegmentInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return mVideoSegmentInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a segment's id changes when it is swapped or an earlier item
        // is deleted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.layout_video_grid_item, null);
        final PictureHolder holder = new PictureHolder();
        holder.time_text = (TextView) view.findViewById(R.id.time_text);
        holder.video_delete = (ImageView) view.findViewById(R.id.video_delete);
        holder.image = (AutoSizeImageView) view.findViewById(R.id.image);
        holder.image_check =(AutoSizeImageView)view.findViewById(R.id.image_check);
        // The callback only changes mImageSize for later loads. The load below uses whatever
        // mImageSize holds at this moment.
        holder.image.setOnMeasureListener(new AutoSizeImageView.OnMeasureListener() {

            @Override
            public void onMeasureSize(int width, int height) {
                mImageSize = new ImageSize(width, height);
            }
        });
        view.setTag(holder);

        // With the border on, a type -1 item is drawn as a plain add tile with no time, delete
        // icon or check mark.
        if (mIsShownSelectBorder && mVideoSegmentInfo.get(position).getType() == -1) {
            holder.image_check.setVisibility(View.GONE);
            holder.time_text.setVisibility(View.GONE);
            holder.image.setImageResource(R.drawable.item_add_default);
            holder.video_delete.setVisibility(View.GONE);
        } else {
            VideoSegmentInfo clip = mVideoSegmentInfo.get(position);

            // The check overlay shows only on the selected index and only in border mode.
            if(mIsShownSelectBorder && mLastSelectIndex == position){
                holder.image_check.setVisibility(View.VISIBLE);
            }else{
                holder.image_check.setVisibility(View.GONE);
            }
            Log.d("mLastSelectIndex","mLastSelectIndex" + mLastSelectIndex);
            holder.video_delete.setVisibility(View.VISIBLE);
            holder.time_text.setVisibility(View.VISIBLE);
            // Tags the image view with the segment's image path before the asynchronous load that
            // follows.
            holder.image.setTag(mVideoSegmentInfo.get(position).getImgpath());
            ConstInfo.loadImage(ConstInfo.getUILFilePath(mVideoSegmentInfo.get(position).getImgpath()),
                    R.drawable.default_ico, mImageSize, holder.image, null);
            // The label shows end_pos minus start_pos. For example, start 2000 and end 7000 give a
            // span of 5000 before formatting.
            holder.time_text.setText(ConstInfo.progress2TimeString(
                    ConstInfo.formatDurationIntValue(clip.getEnd_pos() - clip.getStart_pos()),false));

        }
        // Runs after the row is filled, so the hidden row still takes up its grid slot.
        if (position == mHidePosition) {
            view.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void reorderItems(int oldPosition, int newPosition) {
        // Swaps the two entries rather than shifting the ones between them, so moving 0 to 2 turns
        // [A,B,C] into [C,B,A]. If either index is out of range, nothing changes and no listener
        // is called.
        if (oldPosition >= 0 && oldPosition < mVideoSegmentInfo.size()
                && newPosition >= 0 && newPosition < mVideoSegmentInfo.size()) {
            VideoSegmentInfo temp = mVideoSegmentInfo.get(oldPosition);
            mVideoSegmentInfo.set(oldPosition, mVideoSegmentInfo.get(newPosition));
            mVideoSegmentInfo.set(newPosition, temp);
            notifyDataSetChanged();
            if (mDataListener != null) {
                mDataListener.onDataChange();
            }
        }
    }

    @Override
    public void setHideItem(int hidePosition) {
        this.mHidePosition = hidePosition;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(int position) {
        // Taps outside 0..size-1 are ignored.
        if (position >=0 && position <= mVideoSegmentInfo.size() -1) {
            if (!mIsShownSelectBorder) {
                // Without the border, any tap sends the segment and its index to the cut screen,
                // with the request code ConstInfo.VIDEO_CUT_RESULT.
                Intent intent = new Intent(mParentActivity, VideoCutActivity.class);
                intent.putExtra("video", mVideoSegmentInfo.get(position));
                intent.putExtra("index", position);
                mParentActivity.startActivityForResult(intent, ConstInfo.VIDEO_CUT_RESULT);
            } else {
                // In border mode a type -1 item acts as the add tile and opens the add screen
                // instead of selecting.
                if (mVideoSegmentInfo.get(position).getType() == -1) {

                    ArrayList<VideoSegmentInfo> list = new ArrayList<VideoSegmentInfo>();
                    for(VideoSegmentInfo item : mVideoSegmentInfo){
                        if (item.getType() != -1){
                            list.add(item);
                        }
                    }
                    Intent intent = new Intent(mParentActivity, VideoAddActivity.class);
                    // EditParam is built from ConstInfo.getVaildVideoList applied to the whole
                    // current list.
                    intent.putExtra (
                            "editparam",
                            new EditParam(
                                   ConstInfo.getVaildVideoList(mVideoSegmentInfo, false)
                            )
                    );

                    // Marks the add screen as launched from the edit flow.
                    intent.putExtra ("fromVideoEdit", true);
                    mParentActivity.startActivityForResult (intent, ConstInfo.VIDEO_ADD_RESULT);

                } else {
                    // The listener is told before the index changes and the grid redraws.
                    mDataListener.onItemSelect(position);
                    mLastSelectIndex = position;
                    notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClickDelete(int position) {
        if (position >= 0 && position <= mVideoSegmentInfo.size() - 1) {
                    // Deleting item 0 while 0 is selected keeps the selection at 0 when the next
                    // item is type 0. If the selection is 0 it also stays 0 in every other case.
                    if (position == 0 && mLastSelectIndex == 0 && mVideoSegmentInfo.size() > 1 && mVideoSegmentInfo.get(1).getType() == 0) {
                        mLastSelectIndex = 0;
                    } else {
                        if (mLastSelectIndex == 0) {
                            mLastSelectIndex = 0;
                        } else if (position <= mLastSelectIndex) {
                            // Only a deletion at or before the selection moves it back one.
                            mLastSelectIndex--;
                        }
                    }
                    // The removal uses the original position, after the selection has already been
                    // adjusted.
                    mVideoSegmentInfo.remove(position);
                    mIsDelete = true;
                    notifyDataSetChanged();
            if (mDataListener != null) {
                mDataListener.onDataChange();
            }
        }
    }

    @Override
    public boolean canSwapItem(int position) {
        // In border mode only a type -1 item refuses to swap. Out-of-range positions and every
        // item without the border return true.
        if (mIsShownSelectBorder && position >=0 && position < mVideoSegmentInfo.size()
                && mVideoSegmentInfo.get(position).getType() == -1) {
            return false;
        } else {
            return true;
        }
    }

     /**
      * Holds the four views of a row. getView stores it as the row's tag.
      */
     class PictureHolder {
        TextView time_text;
        ImageView video_delete;
        AutoSizeImageView image ;
        AutoSizeImageView image_check;
    }
}
