/*
 * Lets a view offer two separate ways to set its empty view: setEmptyView and
 * setEmptyViewInternal.
 */
package com.zalnera.editersdk.demo.view.library.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {

    public void setEmptyView(View emptyView);

    public void setEmptyViewInternal(View emptyView);
}
