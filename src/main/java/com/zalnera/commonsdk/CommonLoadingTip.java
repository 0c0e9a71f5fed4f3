/*
 * Shows and hides a centered, dimmed loading dialog over an activity that is held only weakly.
 * showLoading builds the dialog on first use and shows it. hideLoading dismisses it and drops the
 * reference, so the next showLoading builds a new dialog with the new tip. While a dialog exists,
 * a tip passed to a later showLoading call is ignored.
 */
package com.zalnera.commonsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CommonLoadingTip {
    /**
     * Held weakly so that this helper does not keep a destroyed activity alive.
     */
    private WeakReference<Activity> mHostActivity = null;
    private Dialog mLoadingDialog = null;

    public  CommonLoadingTip(Activity activity)
    {
        mHostActivity = new WeakReference<>(activity);
    }
    /**
     * 显示loading提示
     */
    public void showLoading(String tip) {
        if (mLoadingDialog == null) showLoadingDialog(tip);
        // If building failed because the activity is gone or finishing, the dialog stays null and
        // nothing is shown.
        if (mLoadingDialog != null) mLoadingDialog.show();
    }

    /**
     * 隐藏loading提示
     */
    public void hideLoading() {
        if (mLoadingDialog != null) {
            // When the activity is gone or finishing, the dialog is neither dismissed nor cleared.
            if (mHostActivity.get() != null && !mHostActivity.get().isFinishing()) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
        }
    }

    private void showLoadingDialog(String tip) {
        if (mHostActivity.get() == null) return;
        if (mHostActivity.get() != null && mHostActivity.get().isFinishing()) return;
        mLoadingDialog = new Dialog(mHostActivity.get(), R.style.dialogcustom);
        LayoutInflater inflater = (LayoutInflater)
                mHostActivity.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.layout_loading_toast_small,null);
        // A null or empty tip keeps the title text that the layout already has.
        if(!TextUtils.isEmpty(tip)) {
            TextView title = (TextView) contentView.findViewById(R.id.title);
            title.setText(tip);
        }

        mLoadingDialog.setContentView(contentView);
        WindowManager.LayoutParams layoutParams = mLoadingDialog.getWindow().getAttributes();
        // Together with FLAG_DIM_BEHIND below, this darkens the window behind the dialog by half.
        layoutParams.dimAmount = 0.5F;
        layoutParams.gravity = Gravity.CENTER;
        mLoadingDialog.getWindow().setAttributes(layoutParams);
        mLoadingDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mLoadingDialog.setContentView(contentView);

    }
}
