/*
 * Lazily created singleton front end that forwards merge and thumbnail requests to one
 * MediaProcess. setOuputPath must come before init, because init builds the MediaProcess from the
 * path held at that moment. Until init has run, both request methods return null instead of a
 * task.
 */
package com.zalnera.editersdk;

import android.content.Context;
import android.os.AsyncTask;

import com.zalnera.ppysdk.PPYSdk;

public class PPVideoEditSdk {
    static private PPVideoEditSdk mInstance = null;

    private PPVideoEditSdk() {

    }

    public static PPVideoEditSdk getInstance() {
        if (null == mInstance) {
            mInstance = new PPVideoEditSdk();
        }

        return mInstance;
    }

    private MediaProcess   mMediaProcess;
    private String mParentPath;
    
    /**
     * Only init reads this field, so a call after init does not change the path the existing
     * MediaProcess was built with.
     */
    public void setOuputPath(String rootPath){
    	mParentPath = rootPath;
    }

    public void init(Context context) {
        PPYSdk.getInstance().init(context);
        PPYSdk.getInstance().setEnableLog(true);
        PPYSdk.getInstance().setLogClientName("ppysdk");
       
        mMediaProcess = new MediaProcess(context,mParentPath);
        
    }
    /**
     * Returns null before init; otherwise returns whatever task MediaProcess starts, with results
     * delivered through callback.
     */
    public AsyncTask mergeVideo(MergeParams tParams, ProcessResultCallack callback){
    	if(null == mMediaProcess)
    		return null;
    	
    	return mMediaProcess.mergeVideo(tParams, callback);
    }
    public AsyncTask get_video_thumbs(String filepath, int width,int height,int count, ThumbResultCallack callback){
    	if(null == mMediaProcess)
    		return null;
    	
    	return mMediaProcess.get_video_thumbs(filepath, width, height, count, callback);
    }
}
