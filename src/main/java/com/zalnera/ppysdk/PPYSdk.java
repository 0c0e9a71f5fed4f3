package com.zalnera.ppysdk;

import android.content.Context;

import com.zalnera.ppylogsdk.PPYLog;

/**
 * Process-wide setup of the streaming SDK; it hands the log settings to the log service client.
 */
public class PPYSdk {
    private static PPYSdk mInstance;

    private PPYSdk() {
    }

    public static PPYSdk getInstance() {
        if (mInstance == null) {
            mInstance = new PPYSdk();
        }
        return mInstance;
    }

    public void init(Context context) {
        PPYLog.getInstance().init(context);
    }

    public void setEnableLog(boolean enable) {
        PPYLog.getInstance().setEnableLog(enable);
    }

    public void setLogClientName(String name) {
        PPYLog.getInstance().setClientName(name);
    }
}
