/*
 * Builds the list of audio files on the device and republishes it whenever storage changes.
 * start() stores a context, registers a receiver for media mount, eject, remove and scan-finished
 * events, and runs a scan. Each scan runs on its own thread: it queries MediaStore for MP3
 * entries, then walks the public Music folder and the SDK audio cache for .mp3/.aac files. The
 * finished list is swapped into mAudioList and AUDIO_SCANER_COMPLETE is broadcast, so listeners
 * should read the list only after that broadcast.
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

import com.zalnera.editersdk.AudioInfo;
import com.zalnera.editeruisdk.PPVideoEditUISdkImpl;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * 加载手机中对应的音频信息
 */
public class AudioScanLoader {
    /**
     * Action of the broadcast sent after every completed scan; mAudioList holds that scan's result
     * by the time it is sent.
     */
    public static final String AUDIO_SCANER_COMPLETE = "com.zalnera.shortvideo.utils.VideoScanLoader.AUDIO_SCANER_COMPLETE";
    /**
     * Lazily created single instance shared by all callers.
     */
    private static AudioScanLoader mInstance = null;
    private Context mAppContext = null;
    /**
     * Tracks whether mBaseBroadcastReceiver is registered, so repeated register or unregister
     * requests do nothing.
     */
    private boolean mIsRegister = false;
    /**
     * Volatile so a list assigned on a scan thread is visible to reader threads without extra
     * locking.
     */
    public volatile ArrayList<AudioInfo> mAudioList = new ArrayList<AudioInfo>();//手机上所有的音频集合数据
    private final int Filter_Limit_Size = 1024 * 10;

    public static AudioScanLoader getInstance() {
        if (null == mInstance) {
            mInstance = new AudioScanLoader();
        }
        return mInstance;
    }

    private AudioScanLoader() {

    }

    /**
     * Must run before stop() or registerBaseBoradcastReceiver, which use the stored context. The
     * context is kept for the life of the singleton. Scan results arrive later through the
     * completion broadcast.
     */
    public void start(Context context) {
        mAppContext = context;
        registerBaseBoradcastReceiver(true);
        scanAudio(mAppContext);//加载sdcard中的所有音频
    }

    public void stop() {
        registerBaseBoradcastReceiver(false);
    }


    private BroadcastReceiver mBaseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the four storage events triggers a full rescan with the context saved by
            // start().
            if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())
                    || Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction())
                    || Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) ||
                    Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {

                scanAudio(mAppContext);//有媒体改变时，刷新sdcard中的所有音频
            }
        }
    };

    /**
     * 注册广播接收器
     *
     * @param isregister
     */
    public void registerBaseBoradcastReceiver(boolean isregister) {
        // Registration happens only on the first true request and unregistration only after a
        // registration. Unregistering a receiver that is not registered would throw
        // IllegalArgumentException.
        if (isregister && !mIsRegister) {
            IntentFilter myIntentFilter = new IntentFilter();
            myIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            myIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            myIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            myIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            // Media broadcasts carry a file: URI as data. A filter without a data scheme would not
            // match them, so the receiver would never fire.
            myIntentFilter.addDataScheme("file");
            mAppContext.registerReceiver(mBaseBroadcastReceiver, myIntentFilter);
            mIsRegister = true;
        } else if (!isregister && mIsRegister) {
            mAppContext.unregisterReceiver(mBaseBroadcastReceiver);
            mIsRegister = false;
        }
    }

    /**
     * 获得音频文件路径
     *
     * @return
     */
    public String getAudioPath() {
        // The directory is created if it is missing. The path is returned even if mkdirs fails,
        // and the later file walk then finds nothing there.
        File outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (!outDir.exists()) {
            outDir.mkdirs();
        }
        return outDir.getAbsolutePath();
    }



    /**
     * 开始扫描文件
     * @param context
     */
    public void scanAudio(final Context context) {
        // Returns at once. The result is delivered only through mAudioList and the
        // AUDIO_SCANER_COMPLETE broadcast.
        scanAudioImpl(context);
    }

    /**
     * 扫描音频信息，在子线程中进行
     * @param context
     */
    private void scanAudioImpl(final Context context) {
        // Every call starts a new thread. Overlapping scans each replace mAudioList, so the scan
        // that finishes last determines the list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(ConstInfo.TAG, "scanImage");
                ContentResolver contentResolver = null;
                Cursor cursor = null;
                // With a null context there is no resolver and no cursor, so nothing is published
                // and no broadcast is sent.
                if (context != null) {
                    contentResolver = context.getContentResolver();
                }
                // 条件 类型为audio/mp3或audio/mpeg
                String[] whereArgs = {
                        "audio/mp3", "audio/mpeg"
                };
                String[] projection = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DURATION ,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.TITLE,

                };
                if (contentResolver != null) {
                    // Rows are sorted by date added, oldest first.
                    cursor = contentResolver.query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            MediaStore.Audio.Media.MIME_TYPE + "=? or "
                                    + MediaStore.Audio.Media.MIME_TYPE + "=?",
                            whereArgs,
                            MediaStore.Images.Media.DATE_ADDED);
                }
                if (cursor != null) {
                    ArrayList<AudioInfo> filelist = new ArrayList<AudioInfo>();
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        if (path == null) {
                            continue;
                        }
                        File file = new File(path);
                        // MediaStore rows can point at files that no longer exist; those rows and
                        // directory paths are dropped.
                        if (file.exists() && !file.isDirectory()) {
                            AudioInfo audioinfo = new AudioInfo();
                            audioinfo.setAudio_path(path);
                            // Duration is stored as mm:ss text, like the folder entries below,
                            // since AudioListAdapter parses it with ConstInfo.time2long.
                            audioinfo.setDuration(ConstInfo.progress2TimeString3(cursor.getInt(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)), false, false));
                            audioinfo.setAudio_name(cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                            // Inserting at index 0 reverses the ascending query order, so the
                            // newest MediaStore entries come first.
                            filelist.add(0, audioinfo);
                        }
                    }
                    cursor.close();
                    // Folder entries are appended after the MediaStore entries. An exception here
                    // ends the walk, but the entries gathered so far are still published.
                    try {
                        File sourceDir = new File(getAudioPath());
                        ArrayList<String> audioPaths = new ArrayList<String>();
                        // The Music folder and the cache share one path list, so a file found
                        // through both is listed once.
                        addAudioFiles(sourceDir,audioPaths);
                        File cacheDir = new File(PPVideoEditUISdkImpl.mAudioCachePath);
                        addAudioFiles(cacheDir,audioPaths);
                        for (String path : audioPaths){
                            File file = new File(path);
                            AudioInfo audioinfo = new AudioInfo();
                            audioinfo.setAudio_path(path);
                            Log.d("AudioScanLoader","scan audio path: "+path);
                            // The duration is passed to progress2TimeString3 as milliseconds,
                            // giving the same mm:ss text as the MediaStore entries.
                            audioinfo.setDuration(ConstInfo.progress2TimeString3(MediaInfo.getMediaDuration(path),false,false));
                            audioinfo.setAudio_name(file.getName());
                            // Whether a file already found through MediaStore is skipped depends
                            // on how AudioInfo implements equals.
                            if(!filelist.contains(audioinfo)){
                                filelist.add(audioinfo);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The finished list replaces the public one, so a list already handed out is
                    // never changed under its reader.
                    mAudioList = filelist;
                    // The broadcast uses the context handed to this scan, not the stored one.
                    context.sendBroadcast(new Intent(AUDIO_SCANER_COMPLETE));
                }
            }
        }).start();
    }

    /**
     * 对新的音频文件进行手机媒体刷新
     * @param context
     * @param filepPath
     */
    public void addToMediaStore(Context context, String filepPath){
        // Returns silently for an empty path or a missing file, so no scan request is sent for
        // either.
        if(TextUtils.isEmpty(filepPath)){
            return;
        }
        try{
            final File file = new File(filepPath);
            if(!file.exists()){
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            return;
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+filepPath)));
    }
    /**
     * 递归列出目录下所有的音频文件
     */
    private void addAudioFiles(File sourceDir,ArrayList<String> audioPaths) {
        // Walks depth first, recursing into each accepted subdirectory. A null or missing
        // directory adds nothing.
        if(null != sourceDir && sourceDir.exists()) {
            File[] subfiles = sourceDir.listFiles(new AudioFileFilter());
            // listFiles returns null on an I/O error or if the path is not a directory.
            if (subfiles == null) {
                return;
            }
            for (File subfile: subfiles) {
                if(subfile.isDirectory()) {//文件夹
                    addAudioFiles(subfile,audioPaths);
                } else if (subfile.isFile()) {//文件
                    String path = subfile.getAbsolutePath();
                    // The duplicate check is a linear scan of the list. Each new path is inserted
                    // at the front, so later-found files come first.
                    if(!audioPaths.contains(path)){
                        audioPaths.add(0, path);
                    }
                }
            }
        }
    }

    /**
     * 过滤出音频文件和文件夹
     */
    public class AudioFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // Accepts readable, non-hidden entries only. Directories always pass so the walk can
            // descend into them. For files, the name only has to contain ".mp3" or ".aac"
            // somewhere, case-sensitively, so "a.mp3.bak" passes and "A.MP3" does not.
            if(file.canRead() && !file.isHidden()) {
                if(file.isFile()) {
                    String name = file.getName();
                    if(name.contains(".mp3") || name.contains(".aac")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }
            return false;
        }
    }
}
