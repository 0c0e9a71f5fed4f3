/*
 * Public entry point of the editing UI: each method forwards unchanged to the PPVideoEditUISdkImpl
 * singleton, and this class holds no state besides its own lazily created instance.
 */
package com.zalnera.editeruisdk;

import android.app.Activity;
import android.content.Context;

public class PPVideoEditUISdk {
    private static PPVideoEditUISdk mInstance;

    private PPVideoEditUISdk() {

    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static PPVideoEditUISdk getInstance() {
        if (mInstance == null) {
            mInstance = new PPVideoEditUISdk();
        }
        return mInstance;
    }

    /***
     * 初始化PPVideoEditUISdk,这个方法必须得调用,否则会出错
     * @param context
     */

    public void init(Context context) {
        PPVideoEditUISdkImpl.getInstance().init(context);
    }

    /***
     * 启动录播界面
     * @param activity
     * @param request_code
     */

    public void showRecoredActivity(Activity activity,int request_code) {
        PPVideoEditUISdkImpl.getInstance().showRecoredActivity(activity,request_code);
    }

    /***
     * 设置视频最终输出路径
     * @param context
     * @param path
     */

    public void setOutputPath(Context context, String path) {
        // Only records the storage root; it reaches the cache folders and the editing engine only
        // if it is called before init.
        PPVideoEditUISdkImpl.getInstance().setOuputPath(context,path);
    }
    /***
     * 清除缓存
     */

    public void  clearCache() {
        PPVideoEditUISdkImpl.getInstance().clearCache();
    }
}
