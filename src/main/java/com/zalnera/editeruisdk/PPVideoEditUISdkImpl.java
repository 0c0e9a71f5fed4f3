/*
 * Prepares the editing UI. It picks a storage root, creates the cache folders under it, configures
 * the shared Universal Image Loader, copies the bundled audio and filter assets to disk, and
 * launches the recording screen. The folder paths and display options are static, so other code
 * reads them after init has run. A root set by setOuputPath takes effect only if that call comes
 * before init: init passes mParentPath to PPVideoEditSdk, and initCachePath picks a default root
 * only while none is set. clearCache works on the paths that init computed.
 */
package com.zalnera.editeruisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zalnera.editersdk.PPVideoEditSdk;
import com.zalnera.editeruisdk.activity.record.RecordActivity;
import com.zalnera.editeruisdk.utils.ConstInfo;
import com.zalnera.editeruisdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class PPVideoEditUISdkImpl {
    private static PPVideoEditUISdkImpl mInstance;
    /**
     * Built by initImageLoader; null until init runs.
     */
    public static DisplayImageOptions mOptions = null;
    /**
     * One generator is used for both the disk cache and the configuration, so both derive the same
     * file names.
     */
    public static HashCodeFileNameGenerator mFileNameGen = new HashCodeFileNameGenerator();
    Context mAppContext;
    /**
     * These four paths are set by initCachePath and stay null before init.
     */
    public static String mAudioCachePath;
    public static String mImageCachePath;
    public static String mVideoCachePath;
    public static String mFilterCachePath;

    /**
     * 30 MiB, 31,457,280 bytes.
     */
    private static final int MAX_MEMORY_CACHE_SIZE = 1024*1024*30;
    /**
     * 200 MiB, 209,715,200 bytes, given both to LruDiskCache and to diskCacheSize.
     */
    private static final int MAX_DISK_CACHE_SIZE = 1024*1024*200;

    private PPVideoEditUISdkImpl() {

    }

    public static PPVideoEditUISdkImpl getInstance() {
        if (mInstance == null) {
            mInstance = new PPVideoEditUISdkImpl();
        }
        return mInstance;
    }

    /***
     * 初始化PPVideoEditUISdkImpl,这个方法必须得调用
     * @param context
     */
    public void init(Context context) {
        mAppContext = context;
        // Runs before initCachePath, so the engine receives only a root set earlier through
        // setOuputPath, otherwise null.
        PPVideoEditSdk.getInstance().setOuputPath(mParentPath);
        PPVideoEditSdk.getInstance().init(mAppContext);
        // Must come before the image loader, whose disk cache lives in mImageCachePath, and before
        // the asset copies, which target the audio and filter folders.
        initCachePath(mAppContext);
        initImageLoader(mAppContext);

        FileUtils.getInstance(context).copyAssetsToSD("audio",mAudioCachePath);
        FileUtils.getInstance(context).copyAssetsToSD("filter",mFilterCachePath);
    }

    private String mParentPath ;

    private void initCachePath(Context context){
        // A default root is chosen only when none has been set: the external storage root if it is
        // mounted, otherwise the parent of the app's files directory.
        if(mParentPath ==null|| mParentPath.isEmpty()){
            boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
            //如果sd卡存在
            if(sdCardExist){
                mParentPath =Environment.getExternalStorageDirectory().getPath();
            }else{//手机机身内存
                mParentPath = context.getFilesDir().getParent(); ;
            }
        }
        // mkdirs also creates missing parent folders; its return value is not checked, here or
        // below.
        File  pathFile = new File(mParentPath);
        if(!pathFile.exists()){
            pathFile.mkdirs();
        }

        // Every folder sits under the root; for example, a root of /storage/emulated/0 gives
        // /storage/emulated/0/imagecache for images.
        String logPath = pathFile.getAbsolutePath()+"/log";
        File logFile = new File(logPath);
        if(!logFile.exists()){
            logFile.mkdirs();
        }

        mImageCachePath = pathFile.getAbsolutePath()+"/imagecache";
        File imageCacheFile = new File(mImageCachePath);
        if(!imageCacheFile.exists()){
            imageCacheFile.mkdirs();
        }

        mVideoCachePath = pathFile.getAbsolutePath()+"/videocache";
        File videoCacheFile = new File(mVideoCachePath);
        if(!videoCacheFile.exists()){
            videoCacheFile.mkdirs();
        }

        mAudioCachePath= pathFile.getAbsolutePath()+"/audiocache";
        File audioCacheFile = new File(mAudioCachePath);
        if(!audioCacheFile.exists()){
            audioCacheFile.mkdirs();
        }

        mFilterCachePath= pathFile.getAbsolutePath()+"/filtercache";
        File filterCacheFile = new File(mFilterCachePath);
        if(!filterCacheFile.exists()){
            filterCacheFile.mkdirs();
        }
    }

    private void initImageLoader(Context context){
        // Default display options: images are cached in memory and on disk, stretched to the exact
        // target size, decoded at four bytes per pixel, and rotated according to EXIF data.
        mOptions = new DisplayImageOptions.Builder()
                .considerExifParams(true)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        // A disk cache given to the builder ignores diskCacheSize, so the limit is set on the cache
        // itself. If it cannot be opened, the builder makes its own cache of that size.
        DiskCache diskCache = null;
        try {
            diskCache = new LruDiskCache(new File(mImageCachePath), mFileNameGen, MAX_DISK_CACHE_SIZE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Up to four loader threads run just below normal priority, and LIFO order loads the most
        // recently requested images first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCache(diskCache).threadPriority(Thread.NORM_PRIORITY - 1).threadPoolSize(4)
                .diskCacheFileNameGenerator(mFileNameGen)
                .diskCacheSize(MAX_DISK_CACHE_SIZE).memoryCacheSizePercentage(15).memoryCache(new WeakMemoryCache()).defaultDisplayImageOptions(mOptions)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // ImageLoader is a process-wide singleton; a second init call keeps the first
        // configuration.
        ImageLoader.getInstance().init(config);
    }

    /***
     * 设置视频最终输出路径
     * @param context
     * @param parentPath
     */

    public void setOuputPath(Context context,String parentPath) {

        // Uses the same storage choice as initCachePath: the external root if it is mounted,
        // otherwise the parent of the app's files directory.
        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        String basePath;
        //如果sd卡存在
        if(sdCardExist){
            basePath =Environment.getExternalStorageDirectory().getPath();
        }else{//手机机身内存
            basePath =context.getFilesDir().getParent(); ;
        }
        // This is a substring test, and a null parentPath throws a NullPointerException. A path
        // that contains the base is used as given; any other path is treated as relative, so
        // "myvideos" becomes the base path plus "/myvideos".
        if(parentPath.contains(basePath)){
            mParentPath =parentPath;
        }else {
            mParentPath =  basePath+"/"+parentPath ;
        }

    }
    /***
     * 启动录播界面
     * @param activity
     * @param request_code
     */

    public void showRecoredActivity(Activity activity,int request_code) {
        // The request code is kept in a shared static field before the launch, so the recording
        // flow can read it later.
        ConstInfo.VIDEO_FINAL_EDITER_RESULT = request_code;
        Intent intent = new Intent(activity,RecordActivity.class);
        // The result comes back to this activity's onActivityResult with the same request_code.
        activity.startActivityForResult(intent, request_code);
    }

    //清除缓存
    public void clearCache(){
        // Does nothing until a parent path is set. Only the video, image and audio caches are
        // deleted; filter and log folders remain, and the audio assets copied by init are copied
        // back.
        if(!TextUtils.isEmpty(mParentPath)){
            // These paths come from the last initCachePath call, so a root changed after init is
            // not the one cleared here.
            File videoCacheFile = new File(mVideoCachePath);
            FileUtils.deleteFileOrDir(videoCacheFile);

            File imageCacheFile = new File(mImageCachePath);
            FileUtils.deleteFileOrDir(imageCacheFile);

            File audioCacheFile = new File(mAudioCachePath);
            FileUtils.deleteFileOrDir(audioCacheFile);
            //清空后重新创建缓存目录
            initCachePath(mAppContext);
            FileUtils.getInstance(mAppContext).copyAssetsToSD("audio",mAudioCachePath);
        }
    }
}
