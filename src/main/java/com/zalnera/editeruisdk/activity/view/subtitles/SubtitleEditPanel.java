/*
 * Builds a panel with two grids, subtitle backgrounds and text colours, that edit the selected
 * subtitle in a SubtitleViewModel. A radio group shows one grid at a time. A tap writes the chosen
 * background id or opaque colour into the selected subtitle, refreshes the review view and redraws
 * that grid. Each cell marks itself selected by comparing its value with the subtitle's current
 * value. The adapters skip that check until a model is set, but the click handlers read the model
 * directly, so setViewControllerModel has to come before any tap.
 */
package com.zalnera.editeruisdk.activity.view.subtitles;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.subtitle.SubtitleViewModel;

public class SubtitleEditPanel extends LinearLayout {
    private SubtitleViewModel mControllerModel;
    private GridView mStickerGrid;
    private GridView mColorGrid;

    /**
     * The images shown in the grid. They line up by index with mStickerIds, so both arrays must
     * keep the same length and order.
     */
    private int[] mStickerSampleIds = {
            R.drawable.sticker_sample_0,
            R.drawable.sticker_sample_1,
            R.drawable.sticker_sample_2,
            R.drawable.sticker_sample_3,
            R.drawable.sticker_sample_4,
            R.drawable.sticker_sample_5,
            R.drawable.sticker_sample_6,
            R.drawable.sticker_sample_7,
    };
    /**
     * The background id applied for each grid position. Position 0 stores 0, and that cell is
     * marked selected when the subtitle's background id is 0.
     */
    private int[] mStickerIds = {
            0,
            R.drawable.subtitle_bg_1,
            R.drawable.subtitle_bg_2,
            R.drawable.subtitle_bg_3,
            R.drawable.subtitle_bg_4,
            R.drawable.subtitle_bg_5,
            R.drawable.subtitle_bg_6,
            R.drawable.subtitle_bg_7,
    };


    /**
     * 24-bit RGB values without alpha. Alpha 0xff is added wherever a colour is drawn, stored or
     * compared.
     */
    private int[] mColors = {
            0xffffff,
            0xcccccc,
            0x808080,
            0x404040,
            0x3b1404,
            0x000000,
            0xbe8145,
            0x800000,
            0xff0000,
            0xff5500,
            0xff8000,
            0xffb939,
            0xfffd00,
            0xa8e000,
            0x6cbf00,
            0x008c00,
            0x00f3d4,
            0x80d4ff,
            0x0095ff,
            0x0066cc,
            0x001a66,
            0x3c0066,
            0xff338f,
            0xffbfd4,
    };

    public SubtitleEditPanel(Context context) {
        super(context);
        init(context);
    }

    public SubtitleEditPanel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SubtitleEditPanel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        View root = View.inflate(context, R.layout.layout_subtitle_edit_panel, null);
        addView(root);

        mStickerGrid = (GridView) root.findViewById(R.id.grid_sticker);
        mColorGrid = (GridView) root.findViewById(R.id.grid_color);
        // The adapters are field initializers, which run before the constructor body, so they
        // exist when init attaches them here.
        mStickerGrid.setAdapter(mStickerGridAdapter);
        mColorGrid.setAdapter(mColorGridAdapter);

        ((RadioGroup) root.findViewById(R.id.radio_group_container)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Any checked id other than the colour button shows the sticker grid.
                if (checkedId == R.id.color) {
                    mStickerGrid.setVisibility(View.GONE);
                    mColorGrid.setVisibility(View.VISIBLE);
                } else {
                    mStickerGrid.setVisibility(View.VISIBLE);
                    mColorGrid.setVisibility(View.GONE);
                }
            }
        });

        mStickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position indexes mStickerIds, not the sample images, so the stored
                // value is the background resource.
                mControllerModel.currentSelectedSubtitle.backgroundResourceId = mStickerIds[position];
                mControllerModel.subtitleReviewView.get().refreshViews();
                // Redraws the grid so the selection cover moves to the tapped cell.
                mStickerGridAdapter.notifyDataSetChanged();
            }
        });

        mColorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the colour as opaque, so 0x808080 becomes 0xff808080. This is the form
                // the colour adapter compares against.
                mControllerModel.currentSelectedSubtitle.textColor = mColors[position] | 0xff000000;
                mControllerModel.subtitleReviewView.get().refreshViews();
                mColorGridAdapter.notifyDataSetChanged();
            }
        });
    }

    private BaseAdapter mStickerGridAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mStickerSampleIds.length;
        }

        @Override
        public Object getItem(int position) {
            return mStickerSampleIds[position];
        }

        @Override
        public long getItemId(int position) {
            // Every cell reports id 0, so click handlers rely on position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StickerHolder holder;

            // Reuses recycled cells and their holder, and inflates only when there is none to
            // reuse.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.view_sticker_grid_item, null);
                holder = new StickerHolder();

                holder.imageView = (ImageView) convertView.findViewById(R.id.sticker);
                holder.selected = convertView.findViewById(R.id.cover);

                convertView.setTag(holder);
            } else {
                holder = (StickerHolder) convertView.getTag();
            }

            holder.imageView.setImageResource(mStickerSampleIds[position]);

            // The selection cover shows where this cell's background id matches the selected
            // subtitle's. Nothing is marked before a model is set.
            if (mControllerModel != null && mStickerIds[position] == mControllerModel.currentSelectedSubtitle.backgroundResourceId) {
                holder.selected.setVisibility(View.VISIBLE);
            } else {
                holder.selected.setVisibility(View.GONE);
            }

            return convertView;
        }
    };

    private BaseAdapter mColorGridAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mColors.length;
        }

        @Override
        public Object getItem(int position) {
            return mColors[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ColorHolder holder;

            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.view_color_grid_item, null);
                holder = new ColorHolder();

                holder.color = convertView.findViewById(R.id.color);
                holder.selected = convertView.findViewById(R.id.selected);
                convertView.setTag(holder);
            } else {
                holder = (ColorHolder) convertView.getTag();
            }

            holder.color.setBackgroundColor(mColors[position] | 0xff000000);

            // Both sides are compared in opaque form, so a colour stored without alpha would match
            // no cell.
            if (mControllerModel != null && (mColors[position] | 0xff000000) == mControllerModel.currentSelectedSubtitle.textColor) {
                holder.selected.setVisibility(View.VISIBLE);
            } else {
                holder.selected.setVisibility(View.GONE);
            }

            return convertView;
        }
    };

    public void setViewControllerModel(SubtitleViewModel viewModel) {
        mControllerModel = viewModel;
    }

    /**
     * Redraws both grids so their selection marks follow the model after the selected subtitle
     * changes.
     */
    public void refresh() {
        mColorGridAdapter.notifyDataSetChanged();
        mStickerGridAdapter.notifyDataSetChanged();
    }

    private class StickerHolder {
        public ImageView imageView;
        public View selected;
    }

    private class ColorHolder {
        public View color;
        public View selected;
    }
}
