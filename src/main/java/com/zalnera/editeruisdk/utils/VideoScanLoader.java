/*
 * Keeps a list of mp4 videos found on the device. start stores the context, listens for
 * media-state broadcasts and runs a scan. Each scan runs on a new thread. It reads MediaStore,
 * then walks the public Movies directory and the SDK video cache directory, reading size and
 * duration through MediaInfo. It replaces mVideoList and broadcasts VIDEO_SCANER_COMPLETE. Each
 * mount, eject, removal or scanner-finished broadcast starts another scan, until stop unregisters.
 */
package com.zalnera.editeruisdk.utils;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.slkmedia.mediaprocesser.MediaInfo;
import android.text.TextUtils;
import android.util.Log;

import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.PPVideoEditUISdkImpl;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class VideoScanLoader {
    private static VideoScanLoader mInstance = null;
    private final int Filter_Limit_Size = 1024 * 10;// 10240KB
    private Context mAppContext = null;
    private boolean mIsRegister = false;
    /**
     * volatile, so other threads see the list that a scan thread assigns.
     */
    public volatile ArrayList<VideoSegmentInfo> mVideoList = new ArrayList<VideoSegmentInfo>();

    public static VideoScanLoader getInstance() {
        if (mInstance == null) {
            mInstance = new VideoScanLoader();
        }
        return mInstance;
    }

    /**
     * Sent when a scan ends; receivers then read mVideoList.
     */
    public static final String VIDEO_SCANER_COMPLETE = "com.zalnera.shortvideo.utils.VideoScanLoader.VIDEO_SCANER_COMPLETE";

    private VideoScanLoader() {

    }

    /**
     * The context is kept for the life of the singleton and used by every later scan and
     * broadcast.
     */
    public void start(Context context) {
        mAppContext = context;
        registerBaseBoradcastReceiver(true);
        scanVideo();
    }

    public void stop() {
        registerBaseBoradcastReceiver(false);
    }

    /**
     * 监听sdcard
     */
    public void registerBaseBoradcastReceiver(boolean isregister) {
        // mIsRegister makes repeated calls harmless and keeps unregisterReceiver from being called
        // for a receiver that was never registered.
        if (isregister && !mIsRegister) {
            IntentFilter myIntentFilter = new IntentFilter();
            myIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            myIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            myIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            myIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            // Media broadcasts carry file: URIs, and a filter with a data scheme matches only
            // intents that have data.
            myIntentFilter.addDataScheme("file");
            mAppContext.registerReceiver(mBaseBroadcastReceiver, myIntentFilter);
            mIsRegister = true;
        } else if (!isregister && mIsRegister) {
            mAppContext.unregisterReceiver(mBaseBroadcastReceiver);
            mIsRegister = false;
        }
    }

    public void scanVideo() {
        // Each call starts its own thread, so scans can overlap; the last one to finish sets the
        // list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(ConstInfo.TAG, "scanImage");
                ContentResolver cr = null;
                if (null != mAppContext)
                    cr = mAppContext.getContentResolver();
                final String[] projection = {MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.WIDTH,
                        MediaStore.Video.Media.HEIGHT
                };
                Cursor cur = null;
                if (null != cr)
                    cur = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            projection, MediaStore.Images.Media.MIME_TYPE + "=? or "
                                    + MediaStore.Images.Media.MIME_TYPE + "=?", new String[]{"video/mp4"},
                            MediaStore.Video.Media.DATE_MODIFIED);

                if (cur == null) {
                    return;
                }
                ArrayList<VideoSegmentInfo> filelist = new ArrayList<VideoSegmentInfo>();
                while (cur.moveToNext()) {
                    String path = cur.getString(cur
                            .getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

                    if (path == null) {
                        continue;
                    }
                    File file = new File(path);
                    if (file.exists() && !file.isDirectory()) {
                        VideoSegmentInfo fi = new VideoSegmentInfo();
                        fi.setVideopath(path);
                        // Duplicates are skipped according to VideoSegmentInfo.equals.
                        if (!filelist.contains(fi)) {
                            MediaInfo.MediaDetailInfo mediaDetailInfo = MediaInfo.getMediaDetailInfo(path);
                            // Files that MediaInfo cannot read are left out.
                            if(mediaDetailInfo != null){
                                fi.setWidth(mediaDetailInfo.videoWidth);
                                fi.setHeight(mediaDetailInfo.videoHeight);
                                fi.setTotalmsecond((int)mediaDetailInfo.durationMs);
                                // MediaStore entries ask for 100 by 100 covers, while directory
                                // entries ask for the video's own size.
                                fi.setImgpath(ConstInfo.get_cover_image_file(fi.getVideopath(),100,100));
                                filelist.add(0,fi);
                            }
                        }
                    }
                }
                cur.close();
                try {
                    // getVideoPath also creates the Movies directory if it is missing.
                    File fromFile = new File(getVideoPath());

                    ArrayList<String> result = new ArrayList<String>();
                    addVideoFiles(fromFile, result);
                    File cacheFromFile = new File(PPVideoEditUISdkImpl.mVideoCachePath);
                    addVideoFiles(cacheFromFile, result);

                    // Files found in the directories go after the MediaStore entries, and paths
                    // already listed are skipped.
                    for (String path : result) {
                        File file = new File(path);
                        if (file.exists() && !file.isDirectory()) {
                            VideoSegmentInfo fi = new VideoSegmentInfo();
                            fi.setVideopath(path);
                            if (!filelist.contains(fi)) {
                                MediaInfo.MediaDetailInfo mediaDetailInfo = MediaInfo.getMediaDetailInfo(path);
                                if(mediaDetailInfo != null){
                                    fi.setWidth(mediaDetailInfo.videoWidth);
                                    fi.setHeight(mediaDetailInfo.videoHeight);
                                    fi.setTotalmsecond((int)mediaDetailInfo.durationMs);
                                    fi.setImgpath(ConstInfo.get_cover_image_file(fi.getVideopath(),
                                            fi.getWidth(),fi.getHeight()));
                                    filelist.add(fi);
                                }
                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The finished list replaces the old one, so a list already handed out is never
                // changed under its reader.
                mVideoList = filelist;
                mAppContext.sendBroadcast(new Intent(VIDEO_SCANER_COMPLETE));
            }

        }).start();

    }

    public String getVideoPath() {
        // The public Movies directory is created if it is missing, so the path returned always
        // names a directory that was asked for.
        File outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!outDir.exists())
            outDir.mkdirs();
        return outDir.getAbsolutePath();
    }

    private BroadcastReceiver mBaseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())
                    || Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction())
                    || Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())
                    || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
                scanVideo();
            }
        }
    };

    /**
     * Asks the media scanner to index a file so that a later MediaStore query can find it; an
     * empty path or a file that does not exist is ignored.
     */
    public void addToMediaStore(Context context, String file) {
        if (TextUtils.isEmpty(file)) {
            return;
        }
        try {
            File temp = new File(file);
            if (!temp.exists()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));
    }

    /**
     * Recurses into subdirectories, prepending each new path so later-listed files come first. A
     * null listing, for example from an unreadable directory, adds nothing.
     */
    private void addVideoFiles(File fromFile, ArrayList<String> result) {
        if (null != fromFile && fromFile.exists()) {
            File[] extDirs = fromFile.listFiles(new VideoFileFilter());
            if (extDirs == null) {
                return;
            }
            for (File file : extDirs) {
                if (file.isDirectory()) {
                    addVideoFiles(file, result);
                } else if (file.isFile()) {
                    String path = file.getAbsolutePath();
                    if (!result.contains(path)) {
                        result.add(0, path);
                    }
                }
            }
        }
    }

    public class VideoFileFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            // Readable, non-hidden directories pass so the walk can enter them. Files pass when
            // their name contains ".mp4" anywhere, so "clip.mp4.bak" is accepted too.
            if (file.canRead() && !file.isHidden()) {
                if (file.isFile()) {
                    if (file.getName().contains(".mp4"))
                        return true;
                    else
                        return false;
                } else {
                    return true;
                }
            }
            return false;
        }
    }
}
