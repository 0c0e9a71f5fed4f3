// Stand-in for the log service client: there is no log server here, so post() writes each record,
// with the client name, media log info and the app UUID, as JSON to android.util.Log when logging
// is enabled. The app UUID is made once per install and kept in SharedPreferences (once a Context
// is given through init), otherwise once per process.
package com.zalnera.ppylogsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PPYLog {
    private static final String TAG = "PPYLog";
    private static final String PREFS_NAME = "ppylog";
    private static final String KEY_APP_UUID = "app_uuid";

    private static PPYLog sInstance;

    private boolean mEnableLog = false;
    private String mClientName;
    private int mUid;
    private int mMediaType;
    private int mMediaFlag;
    private String mAppUuid;

    public static synchronized PPYLog getInstance() {
        if (sInstance == null) {
            sInstance = new PPYLog();
        }
        return sInstance;
    }

    /** Loads the app UUID kept for this install, or keeps the current one for the next runs. */
    public synchronized void init(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY_APP_UUID, null);
        if (saved != null) {
            mAppUuid = saved;
        } else {
            prefs.edit().putString(KEY_APP_UUID, getAppUuid()).apply();
        }
    }

    public synchronized void setEnableLog(boolean enable) {
        mEnableLog = enable;
    }

    public synchronized void setClientName(String clientName) {
        mClientName = clientName;
    }

    /** mediaType: 1 rtmp, 2 m3u8, 3 flv or other, 4 mp4; flag: logged as media_flag. */
    public synchronized void setMediaLogInfo(int uid, int mediaType, int flag) {
        mUid = uid;
        mMediaType = mediaType;
        mMediaFlag = flag;
    }

    public synchronized String getAppUuid() {
        if (mAppUuid == null) {
            mAppUuid = UUID.randomUUID().toString().replace("-", "");
        }
        return mAppUuid;
    }

    /** Writes the record (LiveBeginLog, LiveHeartbeatLog or LiveEndLog) as JSON to the log. */
    public synchronized void post(Object log) {
        if (!mEnableLog) {
            return;
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("log_type", log.getClass().getSimpleName());
        record.put("client_name", mClientName);
        record.put("uid", mUid);
        record.put("media_type", mMediaType);
        record.put("media_flag", mMediaFlag);
        record.put("app_uuid", getAppUuid());
        record.put("log", log);
        Log.i(TAG, JSON.toJSONString(record));
    }
}
