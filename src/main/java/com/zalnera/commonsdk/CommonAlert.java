/*
 * Builds modal dialogs from a layout resource: createDialog fills the title and message and wires
 * the ok button, and showDialog then wires a cancel button too. Both public methods go through
 * createDialog, which returns null when the activity is null or finishing; in that case nothing is
 * shown and no callback runs. Each button dismisses the dialog before it calls the callback. The
 * dialog is not cancelable, so it closes only through its buttons.
 */
package com.zalnera.commonsdk;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Confirm and notice dialogs, built like CommonLoadingTip on a Dialog with R.style.dialogcustom.
 */
public class CommonAlert {
    /**
     * Two buttons: cancelText calls cb.cannel(), okText calls cb.ok(). Either closes the dialog.
     */
    public static void showDialog(Activity activity, String title, String msg, String cancelText, String okText,
                                  final AlertDialogResultCallack cb) {
        // The shared builder has already wired okText and cb.ok(); only the cancel button is added
        // here.
        final Dialog dialog = createDialog(activity, R.layout.layout_alert_dialog, title, msg, okText, cb);
        // Null means the activity is missing or finishing, so nothing is shown and cb is never
        // called.
        if (dialog == null) return;
        Button cannel = (Button) dialog.findViewById(R.id.cannel);
        // An empty or null cancelText keeps the label from the layout.
        if (!TextUtils.isEmpty(cancelText)) cannel.setText(cancelText);
        cannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cb != null) cb.cannel();
            }
        });
        // Shown only after both listeners are set.
        dialog.show();
    }

    /**
     * One button that calls cb.ok(); an empty button text shows R.string.known.
     */
    public static void showTipDialog(Activity activity, String title, String msg, String buttonText,
                                     AlertDialogResultCallack cb) {
        // createDialog wires the single button to cb.ok(), so showing is all that is left.
        Dialog dialog = createDialog(activity, R.layout.layout_tip_dialog, title, msg, buttonText, cb);
        if (dialog != null) dialog.show();
    }

    private static Dialog createDialog(Activity activity, int layout, String title, String msg, String okText,
                                       final AlertDialogResultCallack cb) {
        // Both callers check for this null before they touch the dialog.
        if (activity == null || activity.isFinishing()) return null;
        final Dialog dialog = new Dialog(activity, R.style.dialogcustom);
        dialog.setContentView(layout);
        // The back key and outside touches do not close it, so a button press is the only way out.
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        TextView msgView = (TextView) dialog.findViewById(R.id.msg);
        msgView.setText(msg);
        // An empty or null msg hides the message view instead of leaving a blank gap under the
        // title.
        msgView.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        Button ok = (Button) dialog.findViewById(R.id.ok);
        // An empty okText keeps the layout's own label.
        if (!TextUtils.isEmpty(okText)) ok.setText(okText);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cb != null) cb.ok();
            }
        });
        // Returned unshown, so showDialog can add its cancel button first.
        return dialog;
    }
}
