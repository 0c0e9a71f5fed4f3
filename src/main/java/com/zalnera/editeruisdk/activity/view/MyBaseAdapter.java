package com.zalnera.editeruisdk.activity.view;

import android.widget.BaseAdapter;

/**
 * Common base of the list and grid adapters of the editor screens.
 */
public abstract class MyBaseAdapter extends BaseAdapter {
}
