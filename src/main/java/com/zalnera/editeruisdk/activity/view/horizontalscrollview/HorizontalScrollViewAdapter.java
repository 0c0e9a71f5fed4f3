/*
 * Keeps the list it is given and builds a new item view on every getView call, so nothing is
 * reused between calls. MyHorizontalScrollView.initDatas asks for positions 0 to getCount() - 1
 * and adds each result to its own row.
 */
package com.zalnera.editeruisdk.activity.view.horizontalscrollview;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnera.editeruisdk.utils.ConstInfo;

import java.util.List;

/**
 * Items of the editor tool strip: Pair.first is the icon drawable id, Pair.second the label.
 * Each item is an icon above its label, built in code.
 */
public class HorizontalScrollViewAdapter {

    private Context mContext;
    /**
     * Stored as given, without a copy, so getCount reads the list's current size.
     */
    private List<Pair<Integer, String>> mDatas;

    public HorizontalScrollViewAdapter(Context context, List<Pair<Integer, String>> datas) {
        mContext = context;
        mDatas = datas;
    }

    public int getCount() {
        return mDatas.size();
    }

    public View getView(int position, ViewGroup parent) {
        LinearLayout item = new LinearLayout(mContext);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        int padding = ConstInfo.dip2px(mContext, 10);
        // Vertical padding is half the horizontal padding in px, rounded down by integer division:
        // 25 px at the sides gives 12 px at top and bottom.
        item.setPadding(padding, padding / 2, padding, padding / 2);

        ImageView icon = new ImageView(mContext);
        icon.setImageResource(mDatas.get(position).first);
        item.addView(icon, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView label = new TextView(mContext);
        label.setText(mDatas.get(position).second);
        label.setTextColor(Color.WHITE);
        // A bare number passed to setTextSize is taken as sp, so the label is 12 sp.
        label.setTextSize(12);
        label.setGravity(Gravity.CENTER);
        item.addView(label, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return item;
    }
}
