/*
 * Helpers for the demo UI: formatting a count of seconds as a clock string, producing a cached
 * cover image for a video, and loading images through Universal Image Loader into ImageViews.
 * Cover file paths come from TestApplication's image cache path and file name generator, so
 * TestApplication.init must already have run. loadImage and setImageView share a tag convention: a
 * view tagged with a URI is still waiting for that image, and an empty tag means it already shows
 * its final picture.
 */
package com.zalnera.editersdk.demo;

import android.graphics.Bitmap;
import android.slkmedia.mediaprocesser.MediaProcesserUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;

public class CommonUtils {
    /**
     * Splits seconds into hours, minutes and seconds, each padded to two digits; 3725 gives 1, 2
     * and 5, so "01:02:05". Hours above 99 print with more digits, as in "100:00:00" for 360000.
     */
    public static String progress2TimeString(int progress){
        int h = progress / 3600;
        String return_h;
        int m = progress % 3600 / 60;
        String return_m;
        int s = progress % 3600 % 60;
        String return_s;

        if(h < 10)
            return_h = "0" + h;
        else
            return_h = "" + h;

        if(m < 10)
            return_m = "0" + m;
        else
            return_m = "" + m;

        if(s < 10)
            return_s = "0" + s;
        else
            return_s = "" + s;

        return return_h + ":" + return_m + ":" + return_s;
    }

    /**
     * Same split as the one-argument form, but hours appear only when show_h is true; 3725 with
     * show_h false gives "02:05", so whole hours drop out of the result.
     */
    public static String progress2TimeString(int progress, boolean show_h){
        int h = progress / 3600;
        String return_h;
        int m = progress % 3600 / 60;
        String return_m;
        int s = progress % 3600 % 60;
        String return_s;

        if(h < 10)
            return_h = "0" + h;
        else
            return_h = "" + h;

        if(m < 10)
            return_m = "0" + m;
        else
            return_m = "" + m;

        if(s < 10)
            return_s = "0" + s;
        else
            return_s = "" + s;

        String show_str = return_m + ":" + return_s;
        if(show_h)
            show_str = return_h + ":" + show_str;

        return show_str;
    }

    public static int RECORED_RESULT_REQUEST_CODE = 100001;

    /**
     * Returns an existing cover file at once if one is there; otherwise asks MediaProcesserUtils
     * to write it and returns "" when that fails.
     */
    public static String get_cover_image_file(String input_video_filepath, int frame_width, int frame_height){
        // The name hashes only the input path, so requests for one video with different frame
        // sizes share one file and reuse the first one written.
        String output_image_filepath = TestApplication.mImageCachePath + "/video_thumb_" + TestApplication.mFileNameGen.generate(input_video_filepath) + ".jpg";
        File jpg_file = new File(output_image_filepath) ;
        if(jpg_file.exists()){
            return output_image_filepath;
        }
        boolean ret = MediaProcesserUtils.getCoverImageFile(input_video_filepath, frame_width, frame_height, output_image_filepath);
        if(!ret){
            return "";
        }

        return output_image_filepath;
    }

    /**
     * Sets the bitmap on every view under container still tagged with imageUri, which can be
     * several rows showing the same image.
     */
    private static void setImageView(String imageUri, Bitmap loadedImage, View container) {
        if (container != null) {
            ImageView imageView = (ImageView) container.findViewWithTag(imageUri);
            while (imageView != null) {
                // Clearing the tag first is what ends the loop; otherwise findViewWithTag would
                // keep returning this same view.
                imageView.setTag("");

                imageView.setImageBitmap(loadedImage);
                imageView = (ImageView) container.findViewWithTag(imageUri);
            }
        }
    }

    /**
     * Shows defaultResId for an empty URI, the memory-cached bitmap immediately when one exists
     * and is not recycled, or else the default while the loader fetches the image.
     */
    public static void loadImage(String imageUri, int defaultResId, ImageSize targetSize, final ImageView imageView,
                                 final View container) {
        if(TextUtils.isEmpty(imageUri)){
            imageView.setTag("");
            imageView.setImageResource(defaultResId);
        }else{
            // The key combines URI and target size, so the lookup only hits a bitmap cached for
            // this URI at this size.
            String key = MemoryCacheUtils.generateKey(imageUri, targetSize);

            Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(key);
            if (bitmap != null && !bitmap.isRecycled()) {
                imageView.setTag("");
                imageView.setImageBitmap(bitmap);
            } else {
                // Tagging with the URI marks the view as waiting; if a reused view is retagged or
                // cleared before loading ends, setImageView will not find it under this URI and
                // leaves it alone.
                imageView.setTag(imageUri);

                imageView.setImageResource(defaultResId);

                ImageLoader.getInstance().loadImage(imageUri, targetSize, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    // On failure or cancellation the view keeps the default image and its URI tag.
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // With a container the bitmap goes only to views still tagged with this
                        // URI; without one it is set on the original view whatever it shows by
                        // then.
                        if (container != null) {
                            setImageView(imageUri, loadedImage, container);
                        } else {
                            imageView.setImageBitmap(loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
        }

    }
}
