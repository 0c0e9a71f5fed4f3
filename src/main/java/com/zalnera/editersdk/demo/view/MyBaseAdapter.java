package com.zalnera.editersdk.demo.view;

import android.widget.BaseAdapter;

/**
 * Common base of the demo's adapters; subclasses supply the rows.
 */
public abstract class MyBaseAdapter extends BaseAdapter {
}
