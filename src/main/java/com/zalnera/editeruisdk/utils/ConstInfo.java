/*
 * Shared helpers for the editor UI, together with its request codes and global flags. They convert
 * dp to px and millisecond or second values to "mm:ss"-style text and back, and filter video
 * segment lists and sum their durations. Other helpers build cache file paths for temporary videos
 * and cover frames, and load images through Universal Image Loader, using view tags to route late
 * results to the right ImageView. The rest checks the floating-window permission, shows a single
 * reused Toast and copies segments. Everything is static, and the public mutable fields are shared
 * global state.
 */
package com.zalnera.editeruisdk.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.slkmedia.mediaprocesser.MediaInfo;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.PPVideoEditUISdkImpl;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 常量信息
 */

public class ConstInfo {

    public static final int VIDEO_CUT_RESULT = 1;//裁减视频
    public static final int VIDEO_ADD_RESULT = 2;//添加视频
    public static final int AUDIO_ADD_RESULT = 3;//添加音频
    public static final int SUBTITLE_EDIT_REQUEST= 4;      //  添加字幕信息
    public static final int VIDEO_FILTER_REQUEST= 5;      //  添加视频滤镜信息
    public static final int VIDEO_DUBBING_REQUEST= 6;      //  视频配音
    public static final int VIDEO_SPLIT_RESULT = 8;//分割视频
    public static final int VIDEO_SPEED_RESULT = 9;//视频变速
    public static final int VIDEO_EDIT_RESULT = 10;//添加转场特效视频
    public static final int MORE = 99999;
    public static String TAG = "---PPYSDK---";
    public static final int MAX_RECORD_TIMEOUT = 300000;
    /**
     * Set elsewhere at runtime; these static fields carry no value until assigned.
     */
    public static int Width;
    public static int Height;
    public static int VIDEO_FINAL_EDITER_RESULT = 4;
    public static boolean isDrag = false;
    //判断导航条是否动画执行完毕
    public static boolean isAnimaEnd = true;

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 10 dp at density 2.75 gives 27.5 +
     * 0.5 = 28 px.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Same rounding in reverse: 28 px at density 2.75 gives about 10.18 + 0.5, truncated to 10 dp.
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 通过给定的字符串（10位或者13位的long类型数据）来生成时间
     *
     * @param utc long时间
     * @return 时间
     */
    public static String formatDate(String utc) {
        // Throws NumberFormatException for null or non-numeric text. Ten digits are seconds, and
        // are turned into milliseconds for DateFormat.
        long l_utc = Long.parseLong(utc);
        if (utc.length() == 10) {
            l_utc = l_utc * 1000;
        }
        // A 13-digit string is already milliseconds and is used unchanged. "kk" prints the hour as
        // 1 to 24.
        return (String) DateFormat.format("yyyy-MM-dd kk:mm", l_utc);
    }

    /**
     * 获取视频时长
     *
     * @param videoSegmentInfos
     * @return
     */
    public static int getVideoDuration(ArrayList<VideoSegmentInfo> videoSegmentInfos) {
        // Sums end minus start over all segments. The result is in the units of the positions, and
        // a null list gives 0.
        int videoDuration = 0;
        if (videoSegmentInfos != null) {
            for (int i = 0; i < videoSegmentInfos.size(); i++) {
                VideoSegmentInfo videoInfo = videoSegmentInfos.get(i);
                videoDuration += videoInfo.getEnd_pos() - videoInfo.getStart_pos();
            }
        }
        return videoDuration;
    }

    /**
     * 过滤出有效的视频片段；hasAdd 为 true 时最多保留前两个类型为 -1 的片段
     *
     * @param videoSegmentInfos
     * @return
     */
    public static ArrayList<VideoSegmentInfo> getVaildVideoList(ArrayList<VideoSegmentInfo> videoSegmentInfos, boolean hasAdd) {
        // The input list must be non-null. The result is a new list, so the caller's list is not
        // changed.
        ArrayList<VideoSegmentInfo> videoList = new ArrayList<VideoSegmentInfo>();
        if(hasAdd){
            int count = 0;
            for (VideoSegmentInfo info : videoSegmentInfos) {
                // Once two type -1 segments have been kept, further type -1 segments are dropped.
                // For example, types [-1, 0, -1, -1, 0] give [-1, 0, -1, 0].
                if (count > 1) {
                    if (info.getType() != -1) {
                        videoList.add(info);
                    }
                }else{
                    videoList.add(info);
                    if (info.getType() == -1) {
                        count++;
                    }
                }
            }
        }else{
            // Without hasAdd, every type -1 segment is removed.
            for (VideoSegmentInfo info : videoSegmentInfos) {
                if (info.getType() != -1) {
                    videoList.add(info);
                }
            }
        }
        return videoList;
    }

    /**
     * 将进度值转化为时间字符串
     *
     * @param msecond 单位毫秒
     * @return
     */
    public static String progress2TimeString3(long msecond, boolean hasHour, boolean hasdecimal) {
        // Worked example: 3723456 ms gives s = 3, m = 62 % 60 = 2, h = 1, ms = 456. That prints
        // "02:03" by default, "02:03.456" with hasdecimal, and "01:02:03.456" with hasHour.
        long s_int = (msecond / 1000) % 60;
        long m_int = ((msecond / 1000) / 60) % 60;
        long h_int = ((msecond / 1000) / 60) / 60;
        // Milliseconds are not zero-padded, so 5 ms prints as ".5".
        long ms = msecond % 1000;
        String return_m = "";
        String return_h = "";
        String return_s = "";

        if (h_int < 10) {
            return_h = "0" + h_int;
        } else {
            return_h = h_int + "";
        }
        if (m_int < 10) {
            return_m = "0" + m_int;
        } else {
            return_m = m_int + "";
        }
        if (s_int < 10) {
            return_s = "0" + s_int;
        } else {
            return_s = s_int + "";
        }

        String result = return_m + ":" + return_s;

        // With hasHour the milliseconds are appended whether or not hasdecimal is set.
        if (hasHour) {
            result = return_h + ":" + result +"."+ms;
        }
        if(hasdecimal && !hasHour){
            result = result +"."+ms;
        }

        return result;
    }

    /**
     * 将进度值转化为时间字符串
     *
     * @param progress
     * @return
     */
    public static String progress2TimeString(int progress, boolean hasHour) {
        // Takes whole seconds, not milliseconds: 3725 gives h = 1, m = 2, s = 5, so "02:05", or
        // "01:02:05" with hasHour.
        int s_int = progress % 3600 % 60;
        int m_int = progress % 3600 / 60;
        int h_int = progress / 3600;
        String return_m = "";
        String return_h = "";
        String return_s = "";

        if (h_int < 10) {
            return_h = "0" + h_int;
        } else {
            return_h = h_int + "";
        }
        if (m_int < 10) {
            return_m = "0" + m_int;
        } else {
            return_m = m_int + "";
        }
        if (s_int < 10) {
            return_s = "0" + s_int;
        } else {
            return_s = s_int + "";
        }
        String result = return_m + ":" + return_s;
        if (hasHour) {
            result = return_h + ":" + result;
        }
        return result;
    }

    /**
     * 将视频进度字符串转化为long型的时间
     *
     * @param time
     * @return
     */
    public static long time2long(String time) {
        // Parses "ss", "mm:ss" or "hh:mm:ss" into seconds, the inverse of progress2TimeString:
        // "01:02:05" gives 3725. Null, empty or more than three parts give 0, and non-numeric
        // parts throw NumberFormatException.
        long s_time = 0;
        if (time != null && !time.isEmpty()) {
            String[] times = time.split(":");
            if (times.length < 4 && times.length > 0) {
                if (times.length == 3) {
                    s_time = Long.parseLong(times[0]) * 60 * 60 + Long.parseLong(times[1]) * 60 + Long.parseLong(times[2]);
                } else if (times.length == 2) {
                    s_time = Long.parseLong(times[0]) * 60 + Long.parseLong(times[1]);
                } else if (times.length == 1) {
                    s_time = Long.parseLong(times[0]);
                }
            }
        }
        return s_time;

    }

    /**
     * 设置图片
     *
     * @param imageUri
     * @param loadedImage
     */
    private static void setImageView(String imageUri, Bitmap loadedImage, View view) {
        // Several views under the given view can carry the same URI tag. Each match is given the
        // bitmap and its tag is cleared first, so the next findViewWithTag moves on to another
        // view instead of returning the same one forever.
        if (view != null) {
            ImageView imageviews = (ImageView) view.findViewWithTag(imageUri);
            while (imageviews != null) {
                imageviews.setTag("");
                imageviews.setImageBitmap(loadedImage);
                imageviews = (ImageView) view.findViewWithTag(imageUri);
            }
        }
    }

    public static String getUILFilePath(String fileURl) {
        String backURL;
        if (TextUtils.isEmpty(fileURl)) {
            backURL = "";
        } else {
            if (fileURl.startsWith("http://") || fileURl.startsWith("https://") || fileURl.startsWith("file://") || fileURl.startsWith("drawable://")) {
                backURL = fileURl;
            } else {
                backURL = "file://" + fileURl;
            }
        }
        return backURL;
    }

    /**
     * 生成临时视频名称
     *
     * @return
     */
    public static String get_temp_video_filepath() {
        // The name is unique by millisecond timestamp and is placed in the SDK video cache
        // directory.
        return PPVideoEditUISdkImpl.mVideoCachePath + "/temp_cache_" + System.currentTimeMillis() + ".mp4";
    }

    /**
     * 获取图片首帧
     *
     * @param input_video_filepath 输入视频文件路径
     * @param thumbwidth           首帧图片的宽度
     * @param thumbheight
     * @return
     */
    public static String get_cover_image_file(String input_video_filepath, int thumbwidth, int thumbheight) {
        // The file name is generated from the input path, so the same video reuses its cached
        // frame. An existing file is returned without being regenerated.
        String outputfile = PPVideoEditUISdkImpl.mImageCachePath + "/video_thumb_" + PPVideoEditUISdkImpl.mFileNameGen.generate(input_video_filepath) + ".jpg";
        File file = new File(outputfile);

        if (!file.exists()) {
            boolean isok = MediaInfo.getCoverImageToImageFile(input_video_filepath, thumbwidth, thumbheight, outputfile);
            // On failure the empty string is returned, and a failed file is never cached.
            if (!isok) {//生成首帧图片失败时
                outputfile = "";
            }
        }
        return outputfile;
    }

    /**
     * 判断一个功能是否有显示的图片 并进行显示和加载图片不在显示
     *
     * @param image
     * @param drawable
     * @param view
     */
    public static void loadImage(final String key, int drawable, ImageSize imageSize, final ImageView image, final View view) {
        // An empty key shows the placeholder and clears the tag, so no pending load can later
        // overwrite this view.
        if (TextUtils.isEmpty(key)) {
            image.setTag("");//设置空的key
            image.setImageResource(drawable);//设置默认的图片
        } else {
            String memoryCacheKey = MemoryCacheUtils.generateKey(key, imageSize);// 内存缓存中的图片
            Bitmap localBitmap = ImageLoader.getInstance().getMemoryCache().get(memoryCacheKey);
            // A recycled bitmap cannot be drawn, so it counts as a cache miss.
            if (localBitmap != null && !localBitmap.isRecycled()) {
                image.setTag("");
                image.setImageBitmap(localBitmap);
            } else {//没有缓存时加载
                // The tag records which key this view is waiting for. If the view is rebound to
                // another key before the load finishes, setImageView no longer finds it, and the
                // stale bitmap is not shown.
                image.setTag(key);
                image.setImageResource(drawable);
                ImageLoader.getInstance().loadImage(key, imageSize, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View loadingView) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View loadingView, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View loadingView, Bitmap loadedImage) {
                        // Without a parent view the bitmap goes straight to the ImageView, even if
                        // it has since been rebound.
                        if (view != null) {
                            ConstInfo.setImageView(imageUri, loadedImage, view);
                        } else {
                            image.setImageBitmap(loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View loadingView) {

                    }
                });
            }
        }
    }

    /**
     * 判断悬浮窗权限
     *
     * @param context
     * @return
     */
    public static boolean hasPermissionFloatWin(Context context) {
        // Below KITKAT the check is skipped and permission is assumed.
        boolean hasAuthor = true;
        Log.d(TAG, "hasAuthorFloatWin android.os.Build.VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hasAuthor = false;
            AppOpsManager ops = null;
            // checkOp is called through reflection. Any exception, such as the method not being
            // found, leaves the result false on KITKAT and later.
            try {
                ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                Class cls = ops.getClass();
                Class[] args = new Class[3];
                args[0] = Integer.TYPE;
                args[1] = Integer.TYPE;
                args[2] = String.class;
                Method mtd = cls.getDeclaredMethod("checkOp", args);
                int result = (Integer) mtd.invoke(ops, 24, Binder.getCallingUid(), context.getPackageName());
                hasAuthor = (result == AppOpsManager.MODE_ALLOWED);
            } catch (Exception e) {
            }
        }
        return hasAuthor;
    }

    /**
     * One Toast is reused, so rapid calls replace the visible text instead of queuing several
     * toasts. It keeps the context from the first call.
     */
    private static Toast sToast;

    /**
     * 显示Toast通知
     *
     * @param context
     */
    public static void showToast(Context context, String showWhat) {
        if (sToast == null) {
            sToast = Toast.makeText(context, showWhat, Toast.LENGTH_SHORT);
        } else {
            sToast.setText(showWhat);
        }
        sToast.show();
    }

    /**
     * 生成一个视频片段
     *
     * @param materialSegment
     * @return
     */
    public static VideoSegmentInfo generateSegment(VideoSegmentInfo materialSegment) {
        // Builds a new segment with the material's fields copied and the type forced to 0. The
        // filter effect object itself is shared, not copied.
        VideoSegmentInfo segment = new VideoSegmentInfo();
        segment.setVideopath(materialSegment.getVideopath());
        segment.setType(0);//类型为视频
        segment.setWidth(materialSegment.getWidth());
        segment.setHeight(materialSegment.getHeight());
        segment.setStart_pos(materialSegment.getStart_pos());
        segment.setTotalmsecond(materialSegment.getTotalmsecond());
        segment.setEnd_pos(materialSegment.getEnd_pos());
        segment.setImgpath(materialSegment.getImgpath());
        segment.setFilterEffect(materialSegment.getFilterEffect());
        segment.setSpeed(materialSegment.getSpeed());
        return segment;
    }

    // 格式化时长：毫秒转为秒并四舍五入取整
    public static int formatDurationIntValue(int doubleValue) {
        // Rounds half up after dividing by 1000: 1500 ms gives 2 and 1499 ms gives 1.
        int intValue = 0;
        if (!Double.isNaN(doubleValue) && !Double.isInfinite(doubleValue)) {
            BigDecimal bigDecimal = new BigDecimal(doubleValue);
            bigDecimal = bigDecimal.divide(new BigDecimal(1000)).setScale(0, BigDecimal.ROUND_HALF_UP);
            intValue = bigDecimal.intValue();
        }
        return intValue;
    }

    // 格式化时长：毫秒转为秒并四舍五入取整
    public static int formatDurationIntValue(double doubleValue) {
        int intValue = 0;
        if (!Double.isNaN(doubleValue) && !Double.isInfinite(doubleValue)) {
            // BigDecimal(double) keeps the exact binary value of the double. Division by 1000
            // always terminates, so the plain divide cannot throw.
            BigDecimal bigDecimal = new BigDecimal(doubleValue);
            bigDecimal = bigDecimal.divide(new BigDecimal(1000)).setScale(0, BigDecimal.ROUND_HALF_UP);
            intValue = bigDecimal.intValue();
        }
        return intValue;
    }
}
