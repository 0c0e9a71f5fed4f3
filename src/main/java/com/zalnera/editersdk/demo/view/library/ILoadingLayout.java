/*
 * Setters for the text, typeface, icon and last-updated label of a pull-to-refresh loading layout,
 * such as the start and end label proxies VideoListActivity configures.
 */
package com.zalnera.editersdk.demo.view.library;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {    
    public void setPullLabel(CharSequence pullLabel);
    public void setRefreshingLabel(CharSequence refreshingLabel);
    public void setReleaseLabel(CharSequence releaseLabel);
    public void setTextTypeface(Typeface tf);
    public void setLoadingDrawable(Drawable imageDrawable);
    public void setLastUpdatedLabel(CharSequence label);
}
