/*
 * Application subclass that prepares the demo at process start: it sets the UI SDK output folder
 * and initializes it, creates cache folders, configures the global image loader, and records the
 * screen size in static fields. initCachePath must run before initImageLoader, because the
 * loader's disk cache lives in mImageCachePath. CommonUtils also reads these static paths and the
 * file name generator.
 */
package com.zalnera.editersdk.demo;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zalnera.editeruisdk.PPVideoEditUISdk;

import java.io.File;
import java.io.IOException;

public class TestApplication extends Application{
	private static final int MAX_MEMORY_CACHE_SIZE =30 * 1024 * 1024;
	/**
	 * 200 MB, given both to the LruDiskCache and to the configuration builder.
	 */
	private static final int MAX_DISK_CACHE_SIZE = 200 * 1024 * 1024;

	public static DisplayImageOptions mOptions = null;
	public static  String mImageCachePath;
	public static  String mVideoCachePath;
	public static  String mAudioCachePath;

	/**
	 * Shared by the image disk cache and CommonUtils cover files, so both name files by the same
	 * hash of a URI or path.
	 */
	public static HashCodeFileNameGenerator mFileNameGen= new HashCodeFileNameGenerator();
	@Override
	public void onCreate() {
		super.onCreate();
		init(this);
	}
	/**
	 * Stay 0 until init runs.
	 */
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;
	Context mAppContext;
	public void init(Context context) {
		mAppContext = context;
		
		PPVideoEditUISdk.getInstance().setOutputPath(this, "ppvideo-demo");
		PPVideoEditUISdk.getInstance().init(mAppContext);
		
		initCachePath(mAppContext);
		initImageLoader(mAppContext);

		// Pixel size of the display in its orientation at startup; later rotation does not update
		// these fields.
		DisplayMetrics displayMetrics = mAppContext.getResources().getDisplayMetrics();
		SCREEN_WIDTH = displayMetrics.widthPixels;
		SCREEN_HEIGHT = displayMetrics.heightPixels;
	}

	private void initCachePath(Context context){
		// Uses external storage when it is mounted, otherwise the parent of the app's files
		// directory.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		String rootPath = null;
		if(sdCardExist) {
			rootPath = Environment.getExternalStorageDirectory().getPath();
		} else {
			rootPath = context.getFilesDir().getParent();
		}

		// All cache folders sit under a ppysdk folder; mkdirs also creates missing parents, and
		// its result is not checked.
		String dataPath = rootPath + File.separator + "ppysdk";
		File file = new File(dataPath);
		if(!file.exists()) {
			file.mkdirs();
		}

		String logPath = file.getAbsolutePath() + "/log";
		File logFile = new File(logPath);
		if(!logFile.exists()) {
			logFile.mkdirs();
		}

		// Kept static because CommonUtils builds cover paths from it and the disk cache below is
		// rooted here.
		mImageCachePath = file.getAbsolutePath() + "/imagecache";
		File imageFile = new File(mImageCachePath);
		if (!imageFile.exists()){
			imageFile.mkdirs();
		}

		mVideoCachePath = file.getAbsolutePath() + "/videocache";
		File videoFile = new File(mVideoCachePath);
		if (!videoFile.exists()){
			videoFile.mkdirs();
		}

		mAudioCachePath = file.getAbsolutePath() + "/audiocache";
		File audioFile = new File(mAudioCachePath);
		if (!audioFile.exists()){
			audioFile.mkdirs();
		}
	}
	private void initImageLoader(Context context) {

		// Default display options: cache in memory and on disk, follow EXIF orientation, stretch
		// to the exact target size and decode as ARGB_8888.
		mOptions = new DisplayImageOptions.Builder()
				.considerExifParams(true)
				.cacheOnDisk(true).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();

		// A disk cache given to the builder ignores diskCacheSize, so the limit is set on the cache
		// itself. If it cannot be opened, the builder makes its own cache of that size.
		DiskCache diskCache = null;
		try {
			diskCache = new LruDiskCache(new File(mImageCachePath), mFileNameGen, MAX_DISK_CACHE_SIZE);
		} catch (IOException e) {
			e.printStackTrace();
		}
		//UniversalImageLoader config
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.diskCache(diskCache)
				.threadPriority(4)
				.threadPoolSize(4)
				.diskCacheFileNameGenerator(mFileNameGen)
				.diskCacheSize(MAX_DISK_CACHE_SIZE)
				.memoryCacheSizePercentage(15)
				.memoryCache(new WeakMemoryCache())
				.defaultDisplayImageOptions(mOptions)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();

		// Sets up the global loader with four threads, LIFO order so the newest requests run
		// first, and a weak-reference memory cache; it must run before CommonUtils.loadImage reads
		// that memory cache.
		ImageLoader.getInstance().init(config);
	}

}
