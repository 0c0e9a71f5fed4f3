/*
 * Sets up log and cache directories under a parent path, then runs media work on AsyncTasks. This
 * work merges video segments with filters, subtitles, background music and dubs into one file,
 * extracts thumbnail frames and makes cover images. A MediaProcess must be constructed first,
 * because its constructor fills the static cache paths that the tasks and methods build file names
 * from. Each task starts a media processor, polls a run flag every 100 ms while listener callbacks
 * record progress and outcome, then stops and releases the processor and reports through the
 * caller's callback.
 */
package com.zalnera.editersdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.slkmedia.mediaprocesser.MediaEffect;
import android.slkmedia.mediaprocesser.MediaInfo;
import android.slkmedia.mediaprocesser.MediaMaterial;
import android.slkmedia.mediaprocesser.MediaMerger;
import android.slkmedia.mediaprocesser.MediaProcesserListener;
import android.slkmedia.mediaprocesser.MediaProcesserUtils;
import android.slkmedia.mediaprocesser.MediaProduct;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaProcess {
    public static int SCREEN_WIDTH=0;
    public static int SCREEN_HEIGHT=0;
    /**
     * These are static, so each new MediaProcess overwrites the cache paths for all instances and
     * for the merge task, which reads mVideoCachePath directly.
     */
    public static String mImageCachePath;
    public static String mVideoCachePath;
    public static String mAudioCachePath;
    /**
     * Root for the log and cache directories. A null or empty value is replaced in init_cache_dir.
     */
    private String mParentPath;

    private static  final  String TAG = "MediaProcess";

    /**
     * Holds the application context rather than the caller's, so an Activity passed in is not
     * retained. The merge task uses it to read the display width.
     */
    private WeakReference<Context> appContext;
    public MediaProcess(Context context,String path)
    {
        mParentPath = path;
        appContext = new WeakReference<>(context.getApplicationContext());
        init_cache_dir(context);
    }

    private void init_cache_dir(Context context)
    {
        //////////////////////////////临时记录目录//////////////////////////////////////
        if(mParentPath==null || mParentPath.isEmpty()) {
            // Without a given path, external storage is used when it is mounted. Otherwise the
            // parent of the app's files directory is used.
            boolean sdCardExist = Environment.getExternalStorageState()
                    .equals(android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
            if (sdCardExist) {
                mParentPath = Environment.getExternalStorageDirectory().getPath();
            } else {
                mParentPath = context.getFilesDir().getParent();
            }
        }
        ////////////////////////////////log目录/////////////////////////////////////////////
        File f = new File(mParentPath);
        if(!f.exists())
        {
            f.mkdirs();
        }
        String logPath = f.getAbsolutePath()+"/log";
        File root = new File(logPath);
        if(!root.exists())
        {
            root.mkdirs();
        }
        ////////////////////////////////图片缓存目录////////////////////////////////////////
        f = new File(mParentPath);
        // Each cache path is the parent's absolute path plus a fixed suffix. For example, a parent
        // of /sdcard/app gives /sdcard/app/imagecache.
        mImageCachePath = f.getAbsolutePath()+"/imagecache";
        root = new File(mImageCachePath);
        if(!root.exists())
        {
            root.mkdirs();
        }
        ////////////////////////////////视频缓存目录/////////////////////////////////////////
        f = new File(mParentPath);
        mVideoCachePath = f.getAbsolutePath()+"/videocache";
        root = new File(mVideoCachePath);
        if(!root.exists())
        {
            root.mkdirs();
        }
        ///////////////////////////////音频缓存目录/////////////////////////////////////////
        f = new File(mParentPath);
        mAudioCachePath = f.getAbsolutePath()+"/audiocache";
        root = new File(mAudioCachePath);
        if(!root.exists())
        {
            root.mkdirs();
        }
    }

    /**
     * With no videos, -1 and an empty path are reported synchronously and null is returned. A
     * single whole video at speed 1 with no music, subtitles, filter or dubs needs no merge, so progress 100 and
     * its own path are reported synchronously, again returning null. Without a live context
     * nothing is reported and null is returned.
     */
    public AsyncTask mergeVideo(MergeParams mergeParams, ProcessResultCallack callack)
    {
        //检验参数
        if(mergeParams==null || mergeParams.videos == null || mergeParams.videos.isEmpty()) {
            callack.result(-1, "");
            return null;
        } else if (mergeParams.videos.size() == 1 && mergeParams.getBackgroundMusic() == null
                && (mergeParams.subtitleInfos == null || mergeParams.subtitleInfos.size() == 0)
                && mergeParams.videos.get(0).getFilterEffect() == 0
                && mergeParams.videos.get(0).getStart_pos() == 0 && mergeParams.videos.get(0).getSpeed() == 1
                && mergeParams.videos.get(0).getEnd_pos() == mergeParams.videos.get(0).getTotalmsecond()
                && (mergeParams.dubInfos == null || mergeParams.dubInfos.size() == 0)) {
            callack.progress(100);
            callack.result(0, mergeParams.videos.get(0).getVideopath());
            return null;
        } else if (appContext == null || appContext.get() == null) {
            return null;
        }

        // executeOnExecutor with THREAD_POOL_EXECUTOR lets merges run in parallel instead of
        // queueing on AsyncTask's serial default. The returned task can be cancelled, which ends
        // its polling loop.
        return new MediaProcessAsyncTask(appContext.get(),mergeParams,callack).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * filepath must not be null, because generate calls hashCode on it. The method returns null
     * when the thumbnails come from the cache; otherwise it returns the running extraction task.
     */
    public AsyncTask get_video_thumbs(String filepath,int width,int height,int count,ThumbResultCallack callack)
    {
        // Thumbnails for a file live in a directory keyed by the hash code of its path and the
        // count, so the same path and count always map to the same directory.
        String imagePath = mImageCachePath+"/thumb_"+generate(filepath)+"_"+count;
        Log.d(ConstInfo.TAG,"get media info onMediaProcesserMediaThumbnail output="+imagePath);
        //////////////////////////////缓存读取//////////////////////////////////////
        File root = new File(imagePath);
        // A directory that did not exist means there is no cache yet, so extraction starts.
        if(!root.exists()) {
            root.mkdirs();
        }
        else
        {
            // The filter accepts every name and only logs it.
            String[] array = root.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    Log.d(ConstInfo.TAG,"get media info from cache imagePath="+filename);
                    return true;
                }
            });
            // The cache counts only when the directory holds exactly the requested count.
            // Otherwise frames are regenerated into the same directory. File.list gives no
            // guaranteed order, so the zero-padded names are sorted.
            if(array!=null && array.length==count) {
                Arrays.sort(array);
                ArrayList<String> imageList = new ArrayList<>();
                for(String file:array)
                {
                    imageList.add(imagePath+"/"+file);
                }
                callack.result(0, imageList);
                return null;
            }
        }
        return new MediaInfoAsyncTask(filepath,width,height,count,callack).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An inner class so that it can read mImageCachePath. It computes the same directory name as
     * get_video_thumbs, so the two expressions must stay identical or cached frames will not be
     * found.
     */
    private class MediaInfoAsyncTask extends AsyncTask<Integer,ArrayList<String>,ArrayList<String>>
    {

        private String mFilepath;
        int mThumbWidth;
        int mThumbHeight;
        int mThumbCount;
        private String mThumbOutputDir;
        private ThumbResultCallack mCallback;

        /**
         * Written by listener callbacks and read by the polling loop, hence volatile.
         */
        volatile boolean mIsRun=true;
        /**
         * Set to 0 on completion and -1 after an error; it is passed to the callback with the
         * list.
         */
        int mErrorCode =0;
        /**
         * Grows by one path per thumbnail. Progress updates get copies, and onPostExecute gets the
         * list itself.
         */
        private ArrayList<String> mResultList = new ArrayList<>();
        private MediaInfo mediaInfo = new MediaInfo();

        public MediaInfoAsyncTask(String filepath,int width,int height,int count,ThumbResultCallack callack)
        {
            mFilepath = filepath;
            mThumbWidth = width;
            mThumbHeight = height;
            mThumbCount = count;
            mThumbOutputDir = mImageCachePath+"/thumb_"+generate(filepath)+"_"+count;
            mCallback   = callack;
        }

        @Override
        protected void onCancelled()
        {
            // AsyncTask calls this instead of onPostExecute, so a cancelled task never reaches
            // callback.result.
            mIsRun = false;
        }
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected ArrayList<String> doInBackground(Integer... params) {

            // Registered before start so that events from this run reach the flags below.
            mediaInfo.setMediaProcesserListener(new MediaProcesserListener() {
                @Override
                public void onMediaProcesserError(int error) {
                    Log.d(ConstInfo.TAG,"get media info error");
                    // Each report publishes a copy, so progress receivers never share the list
                    // this thread keeps adding to.
                    publishProgress(new ArrayList<>(mResultList));
                    mErrorCode = -1;
                    mIsRun =false;
                }

                @Override
                public void onMediaProcesserInfo(int info, int value) {
                    Log.d(ConstInfo.TAG,"get media info infotype="+info+" value="+value);
                }

                @Override
                public void onMediaProcesserMediaDetailInfo(long total_duration, int video_width, int video_height) {
                    Log.d(ConstInfo.TAG,"onMediaProcesserMediaDetailInfo");
                }

                @Override
                public void onMediaProcesserMediaThumbnail(String imagepath)
                {
                    Log.d(ConstInfo.TAG,"get media info onMediaProcesserMediaThumbnail imagePath="+imagepath);
                    mResultList.add(imagepath);
                    publishProgress(new ArrayList<>(mResultList));
                    // Stops once the requested count has arrived. For example, a count of 10 ends
                    // after the tenth path without waiting for the end event.
                    if(mThumbCount==mResultList.size())
                    {
                        mErrorCode = 0;
                        mIsRun =false;
                    }
                }

                @Override
                public void onMediaProcesserEnd() {
                    Log.d(ConstInfo.TAG,"get media info end");
                    publishProgress(new ArrayList<>(mResultList));
                    mErrorCode = 0;
                    mIsRun =false;
                }
            });
            Log.d(ConstInfo.TAG,"get media info start");
            // Publishes the empty list first, so progress fires once before any frame arrives.
            publishProgress(new ArrayList<>(mResultList));
            // Frames are written into the same directory that the cache check reads from.
            mediaInfo.start(mFilepath,mThumbOutputDir,mThumbWidth,mThumbHeight,mThumbCount);
            // The extractor reports through listener callbacks, so this thread polls every 100 ms
            // until an error, the end event or enough thumbnails set mIsRun to false, or the task
            // is cancelled. Stop and release follow only after that.
            while (mIsRun && !isCancelled()){
                SystemClock.sleep(100);
            }
            mediaInfo.stop();
            mediaInfo.release();
            return mResultList;
        }

        @Override
        protected void onPostExecute(ArrayList<String> files)
        {
            // On error the list still holds the frames gathered before the failure.
            if(mCallback!=null) mCallback.result(mErrorCode,files);
        }

        @Override
        protected void onProgressUpdate(ArrayList<String>... values) {
            if(mCallback!=null) mCallback.progress(values[0]);
        }
    }

    /**
     * The key is the decimal hash code of the path and may be negative, giving names such as
     * thumb_-12345_10.
     */
    public String generate(String imageUri) {
        return String.valueOf(imageUri.hashCode());
    }

    /**
     * Cached by input path only, so an existing file is returned whatever size is asked for. A
     * failed generation returns an empty string, not null.
     */
    public String get_cover_image_file(String input_video_filepath, int thumb_width, int thumb_height)
    {
        String outputfile = mImageCachePath+"/video_thumb_"+generate(input_video_filepath)+".jpg";
        File file = new File(outputfile);
        if(!file.exists())
        {
            if(!MediaProcesserUtils.getCoverImageFile(input_video_filepath,thumb_width,thumb_height,outputfile))
            {
                outputfile="";
            }
        }
        return outputfile;
    }

    /**
     * Static, so it holds no MediaProcess reference. It reads the static mVideoCachePath and keeps
     * its own weak context.
     */
    private static class MediaProcessAsyncTask extends AsyncTask<Integer,Integer,String>
    {

        ArrayList<MediaEffect> mInputMediaEffects = new ArrayList<>();
        MediaMaterial[] mInputInfo;
        MediaProduct mOutputInfo;
        volatile boolean mIsRun=true;
        private ProcessResultCallack mCallback;
        int mErrorCode =0;
        /**
         * The sum of the segments' end positions after the conversion below. It is the divisor for
         * progress.
         */
        private long mTotalDuration = 0;

        private MediaMerger mediaMerger = new MediaMerger();
        private WeakReference<Context> appContext;
        /**
         * All input is translated here on the calling thread before execution. Segments become
         * materials, filters and subtitles become effects, and music and dubs are appended last.
         */
        public MediaProcessAsyncTask(Context context,MergeParams src,ProcessResultCallack callack)
        {
            appContext = new WeakReference<Context>(context);
            ArrayList<MediaEffect> mediaEffects = new ArrayList<>();
            ArrayList<MediaMaterial> mediaMaterials = new ArrayList<>();
            long periodSum = 0;
            /////////////////////////////获取视频片信息/////////////////////////////////////////////
            MediaMaterial info;
            for(VideoSegmentInfo item:src.videos)
            {
                info = new MediaMaterial();
                info.url = item.getVideopath();
                info.media_material_type = 0;
                info.startPos = item.getStart_pos();
                info.endPos   = item.getEnd_pos();
                info.speed = item.getSpeed();
                mediaMaterials.add(info);
                //计算时间轴
                long period = item.getEnd_pos() - item.getStart_pos();
                Log.d(TAG,">> MediaProcessAsyncTask >> period:" + period);
                /////////////////////////////返回滤镜信息/////////////////////////////////////////////
                if(item.getFilterEffect()>0) {
                    MediaEffect videoEffect = new MediaEffect();
                    videoEffect.url = src.filterFilesPath;
                    videoEffect.media_effect_type = 6;
                    videoEffect.effect_in_pos = periodSum;
                    videoEffect.effect_out_pos = periodSum + period;
                    videoEffect.gpu_image_filter_type = item.getFilterEffect();
                    mediaEffects.add(videoEffect);
                }
                periodSum = periodSum + period;
            }
            Log.d(TAG,">> MediaProcessAsyncTask >> endPosition:" + periodSum);
            //////////////////////////添加字幕信息/////////////////////////////////////////////////////////
            MediaEffect videoEffect;
            if(src.subtitleInfos != null && src.subtitleInfos.size() > 0){
                int videoWidth = src.getVideoWidth();
                float factor = 1.0f;
                // The factor maps screen pixels to output-video pixels. With a 720-wide output on
                // a 1080-pixel screen it is about 0.667, so centerX 540 becomes x 360. Without a
                // context it stays 1.
                if(appContext != null && appContext.get() != null){
                    int width = appContext.get().getResources().getDisplayMetrics().widthPixels;
                    factor = (float) src.getVideoWidth() / (float)width;
                }
                for(SubtitleInfo model:src.subtitleInfos){
                    videoEffect = new MediaEffect();
                    videoEffect.url = model.imgUrl;
                    videoEffect.effect_in_pos = model.startTimeMilliSeconds;
                    videoEffect.effect_out_pos = model.endTimeMilliSeconds;
                    videoEffect.media_effect_type = 4;
                    videoEffect.x = (int) (model.centerX * factor);
                    videoEffect.y = (int) (model.centerY * factor);
                    if(model.matrixValues != null){
                        float values[] = model.matrixValues;
                        // If values[0] = s·cosθ and values[3] = s·sinθ, the root gives s. atan2 of
                        // values[1] and values[0], negated, gives θ in degrees. For s = 2 and θ =
                        // 30, the values 1.732 and 1 give scale 2, and values[1] = -1 gives
                        // rotation 30.
                        double scale = Math.sqrt(values[0] * values[0] + values[3] * values[3]);
                        scale = scale * factor;
                        videoEffect.scale = (float) scale;
                        videoEffect.rotation = -(int)Math.round(Math.atan2(values[1], values[0]) * (180 / Math.PI));
                    }
                    mediaEffects.add(videoEffect);
                }
            }
            //////////////////////////返回视频信息/////////////////////////////////////////////
            MediaProduct outInfo = new MediaProduct();
            outInfo.media_product_type = 0;
            // The current time in the name makes each merge write a new file instead of
            // overwriting the last one.
            outInfo.url = mVideoCachePath+"/output_cache_"+System.currentTimeMillis()+".mp4";
            outInfo.hasVideo = true;
            outInfo.videoWidth = src.getVideoWidth();
            outInfo.videoHeight = src.getVideoHeight();
            outInfo.hasAudio = true;
            outInfo.bps = src.getVideoBps();
            //准备数据
            mInputInfo = mediaMaterials.toArray(new MediaMaterial[mediaMaterials.size()]);
            mOutputInfo = outInfo;
            mCallback   = callack;
            mInputMediaEffects = mediaEffects;

            if(mInputInfo.length>0)
            {
                for(MediaMaterial material:mInputInfo)
                {
                    // Adds each material's endPos, not its trimmed length.
                    mTotalDuration = mTotalDuration + material.endPos;
                }
            }
            //转换成ms
            mTotalDuration = mTotalDuration/1000;
            Log.d(ConstInfo.TAG,"merge video mTotalDuration="+mTotalDuration);
            /////////////////////////////返回背景信息/////////////////////////////////////////////
            AudioInfo audio_info = src.getBackgroundMusic();
            if(audio_info!=null) {
                MediaEffect audioEffect = new MediaEffect();
                audioEffect.url = audio_info.getAudio_path();
                audioEffect.media_effect_type = 2;
                audioEffect.effect_in_pos  = 0;
                // The music spans the whole output. Its own start and end are scaled by 1000 for
                // the merger.
                audioEffect.effect_out_pos = mTotalDuration * 1000;
                audioEffect.startPos = audio_info.getStart_pos() * 1000 ;//us
                audioEffect.endPos = audio_info.getEnd_pos() * 1000 ;//us
                // The volume is divided by 100; for example, 80 gives 0.8.
                audioEffect.volume = src.getBackgroundMusicVolume()/100.0f;
                mInputMediaEffects.add(audioEffect);
            }
            //////////////////////////添加配音信息/////////////////////////////////////////////////////////
            if(src.dubInfos != null && src.dubInfos.size() > 0){
                for(DubInfo model :src.dubInfos){
                    MediaEffect dubEffect = new MediaEffect();
                    dubEffect.url = model.path;
                    dubEffect.media_effect_type = 2;
                    dubEffect.effect_in_pos = model.startPosition;
                    dubEffect.effect_out_pos = model.endPosition;
                    dubEffect.startPos = 0L;
                    dubEffect.endPos = model.endPosition - model.startPosition;
                    dubEffect.volume = model.volume / 100.f;
                    mInputMediaEffects.add(dubEffect);
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            mIsRun = false;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected String doInBackground(Integer... params) {
            // The output path is captured before starting, then replaced by an empty string if an
            // error was reported.
            String url = mOutputInfo.url;
            mediaMerger.setMediaProcesserListener(new MediaProcesserListener() {
                @Override
                public void onMediaProcesserError(int error) {
                Log.d(ConstInfo.TAG,"merge video error="+error);
                // Progress is pushed to 100 on error as well, so the caller's progress always
                // completes.
                publishProgress(100);
                mErrorCode = -1;
                mIsRun = false;
                }

                @Override
                public void onMediaProcesserInfo(int info, int value) {
                    Log.d(ConstInfo.TAG,"merge video infotype="+info+" value="+value);
                    // info type 1 reports the current position
                    if(info== 1) {
                        // For example, with mTotalDuration 20000 and value 5000, the progress is
                        // 25.
                        long progress = (value * 100) / mTotalDuration ;
                        Log.d(ConstInfo.TAG,"merge video infotype="+info+" value="+value+" progress="+progress);
                        publishProgress((int) progress);
                    }
                }

                @Override
                public void onMediaProcesserMediaDetailInfo(long total_duration, int video_width, int video_height) {

                }

                @Override
                public void onMediaProcesserMediaThumbnail(String imagePath)
                {

                }

                @Override
                public void onMediaProcesserEnd() {
                Log.d(ConstInfo.TAG,"merge video end");
                publishProgress(100);
                mErrorCode = 0;
                mIsRun = false;
                }
            });
            Log.d(ConstInfo.TAG,"merge video start");
            publishProgress(0);
            // An empty effect list is passed as null rather than as an empty array.
            mediaMerger.Start(mInputInfo
                    ,mInputMediaEffects.isEmpty()?null:mInputMediaEffects.toArray(new MediaEffect[mInputMediaEffects.size()])
                    ,0
                    ,mOutputInfo);
            // Polls every 100 ms until the listener reports an error or the end, or the task is
            // cancelled. The merger is stopped and released only afterwards.
            while (mIsRun && !isCancelled()){
                SystemClock.sleep(100);
            }
            mediaMerger.Stop();
            mediaMerger.Release();
            // On error the caller gets an empty path, so a partial output file is never reported.
            if(mErrorCode!=0) url="";
            return url;
        }

        @Override
        protected void onPostExecute(String url)
        {
            // Runs only when the task was not cancelled and passes the code with the path or an
            // empty string.
            if(mCallback!=null) mCallback.result(mErrorCode,url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if(mCallback!=null) mCallback.progress(values[0]);
        }
    }

}
