package com.zalnera.editeruisdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: copying bundled assets into the cache folders and deleting folders.
 */
public class FileUtils {

    private static FileUtils mInstance;
    private Context mContext;

    private FileUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public static FileUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FileUtils(context);
        }
        return mInstance;
    }

    /**
     * Copies each file directly inside the asset folder assetDir into destDir, overwriting files of
     * the same name. A missing asset folder lists as empty, so nothing is copied.
     */
    public void copyAssetsToSD(String assetDir, String destDir) {
        String[] names;
        try {
            names = mContext.getAssets().list(assetDir);
        } catch (IOException e) {
            Log.e(ConstInfo.TAG, "copyAssetsToSD list " + assetDir + " failed", e);
            return;
        }
        new File(destDir).mkdirs();
        for (String name : names) {
            try {
                copyAsset(assetDir + "/" + name, new File(destDir, name));
            } catch (IOException e) {
                Log.e(ConstInfo.TAG, "copyAssetsToSD " + assetDir + "/" + name + " failed", e);
            }
        }
    }

    private void copyAsset(String assetPath, File dest) throws IOException {
        InputStream in = mContext.getAssets().open(assetPath);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFileOrDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDir(child);
            }
        }
        file.delete();
    }
}
