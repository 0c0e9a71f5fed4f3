/*
 * Loads subtitle images into ImageViews through two caches: an in-memory LRU keyed by the model's
 * identifier, and PNG files in a shared directory named after that identifier. A memory miss goes
 * to a thread pool. The pool decodes the PNG if it exists, or else renders the bitmap with
 * SubtitleUtils, saves it and records its path in the model. The bitmap is then cached in memory
 * and posted to the view on its UI thread. The single instance shares one cache and one pool
 * across all callers.
 */
package com.zalnera.editeruisdk.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.zalnera.editersdk.SubtitleInfo;
import com.zalnera.editeruisdk.PPVideoEditUISdkImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SubtitleImageLoadManager {
    /**
     * The queue has no bound, so ThreadPoolExecutor never starts threads beyond the core size,
     * because it adds extra threads only when the queue refuses a task.
     */
    private final BlockingQueue<Runnable> mDecodeWorkQueue = new LinkedBlockingQueue<>();
    private ThreadPoolExecutor mThreadPool;
    private LruCache<String, Bitmap> mCache;
    private static final String IMG_SURFFIX = ".png";
    private static final SubtitleImageLoadManager ourInstance = new SubtitleImageLoadManager();
    /**
     * Read once when the class initializes, so a later change to mImageCachePath is not seen here.
     */
    private static String LOCAL_CACHE_DIR = PPVideoEditUISdkImpl.mImageCachePath;

    public static SubtitleImageLoadManager getInstance() {
        return ourInstance;
    }

    private SubtitleImageLoadManager() {
        // LruCache counts each entry as 1 by default, so this holds at most 50 bitmaps whatever
        // their byte size.
        mCache = new LruCache<>(50);
        // With 4 processors this gives a core of 4 and a maximum of 8; threads above the core end
        // after one idle second.
        final int numberOfCorePollSize = Runtime.getRuntime().availableProcessors();
        final int threadCount = numberOfCorePollSize * 2;
        mThreadPool = new ThreadPoolExecutor(numberOfCorePollSize, threadCount, 1, TimeUnit.SECONDS, mDecodeWorkQueue);
    }

    public void loadImage(final ImageView imageView, final SubtitleInfo model) {
        // A bitmap recycled elsewhere is treated like a miss and is loaded again.
        Bitmap bitmap = mCache.get(model.identifier);
        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
        } else {
            loadFromLocal(imageView, model);
        }
    }

    /**
     * The steps run in this order so the next load cannot find the old bitmap in memory or the old
     * PNG on disk, and must render again from the model. The old bitmap is not recycled: another
     * view may still show it.
     */
    public void reloadImage(final ImageView imageView, final SubtitleInfo model) {
        mCache.remove(model.identifier);
        File file = new File(LOCAL_CACHE_DIR, model.identifier + IMG_SURFFIX);
        file.delete();
        loadFromLocal(imageView, model);
    }

    //没有从缓存中读，直接本地尝试
    private void loadFromLocal(final ImageView imageView, final SubtitleInfo model) {
        // The weak reference keeps a queued task from holding a destroyed view, and its activity,
        // in memory.
        final WeakReference<ImageView> weakImageView = new WeakReference<ImageView>(imageView);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The view is read once. If it is gone, nothing new is rendered, but an existing
                // PNG is still decoded and cached.
                final ImageView view = weakImageView.get();
                File file = new File(LOCAL_CACHE_DIR, model.identifier + IMG_SURFFIX);
                Bitmap bitmap = null;
                if (file.exists() == false) {
                    if (view == null) {
                        return;
                    }
                    // The PNG is written under a name of its own and takes the real name only once
                    // written whole, so no load decodes a partial file.
                    File temp;
                    try {
                        // The directory must exist before createTempFile can place the temporary
                        // file in it.
                        file.getParentFile().mkdirs();
                        temp = File.createTempFile("subtitle", ".tmp", file.getParentFile());
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    //先根据model生成一个临时bitmap,并转储至Sdcard
                    bitmap = SubtitleUtils.makeSubtitleImage(view.getContext(), model.backgroundResourceId, model.text, model.textColor);
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(temp);
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                            out.flush();
                            // The rename happens only when compression succeeded. Afterwards the
                            // temporary path no longer exists, so the delete below does not touch
                            // the finished PNG and only removes a leftover file.
                            temp.renameTo(file);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        temp.delete();
                    }
                    model.imgUrl = file.getAbsolutePath();
                } else {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
                // A result with an empty identifier is neither cached nor shown.
                if (!TextUtils.isEmpty(model.identifier) && bitmap != null) {
                    mCache.put(model.identifier, bitmap);
                    if (view == null) return;
                    // The view's context must be an Activity, or this cast throws.
                    if (((Activity) view.getContext()).isFinishing()) {
                        return;
                    }
                    final Bitmap loadedBitmap = bitmap;
                    // setImageBitmap must run on the UI thread, so it is posted there.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(loadedBitmap);
                        }
                    });
                }
            }
        };
        mThreadPool.execute(runnable);
    }
}
