// Stand-in for the camera/beauty engine: there is no camera here, so while resumed it delivers blank
// RGBA frames of the target size at a steady rate from a worker thread; beauty, flash, mirror and
// camera facing are kept as state (a back camera has a flashlight, a front one not).
package com.zalnera.magicsdk;

import android.util.Log;

import com.zalnera.ppysdk.PPYLiveView;

public class PPMagic {
    private static final String TAG = "PPMagic";
    private static final long FRAME_INTERVAL_MS = 40;

    private PPYLiveView mLiveView;
    private volatile PPMagicOutputListener mOutputListener;
    private boolean mFront;
    private boolean mInitFlag;
    private boolean mLandscape;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mBeautyEnabled = false;
    private float mSkinBeauty;
    private float mSkinWhiten;
    private float mRuddy;
    private boolean mFlashOn = false;
    private boolean mFrontMirror = false;
    private volatile Thread mFrameThread;

    /**
     * front: camera facing; flag: a further option, unused here; landscape: orientation;
     * targetWidth x targetHeight: size of the frames delivered.
     */
    public void init(PPYLiveView view, boolean front, boolean flag, boolean landscape, int targetWidth, int targetHeight) {
        mLiveView = view;
        mFront = front;
        mInitFlag = flag;
        mLandscape = landscape;
        mVideoWidth = targetWidth;
        mVideoHeight = targetHeight;
        Log.d(TAG, "init front=" + front + " landscape=" + landscape + " size=" + targetWidth + "x" + targetHeight);
    }

    public void setMagicOutputListener(PPMagicOutputListener listener) {
        mOutputListener = listener;
    }

    public int getVideoWdith() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void setBeautyParam(float skinBeauty, float skinWhiten, float ruddy) {
        mSkinBeauty = skinBeauty;
        mSkinWhiten = skinWhiten;
        mRuddy = ruddy;
    }

    public void enableBeauty(boolean enable) {
        mBeautyEnabled = enable;
    }

    /** Ignored while the current camera has no flashlight. */
    public void setFlashLightState(boolean on) {
        if (isSupportFlashlight()) {
            mFlashOn = on;
        }
    }

    public void enableFrontCameraMirror(boolean enable) {
        mFrontMirror = enable;
    }

    /** Switches between front and back camera; the flash goes off when switching. */
    public void switchCamera() {
        mFront = !mFront;
        mFlashOn = false;
    }

    public boolean isSupportFlashlight() {
        return !mFront;
    }

    /** Starts delivering blank frames of the target size every FRAME_INTERVAL_MS. */
    public synchronized void onResume() {
        if (mFrameThread != null) {
            return;
        }
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] frame = new byte[mVideoWidth * mVideoHeight * 4];
                long next = System.currentTimeMillis();
                while (mFrameThread == Thread.currentThread()) {
                    PPMagicOutputListener listener = mOutputListener;
                    if (listener != null) {
                        listener.onFrameAvailable(frame, mVideoWidth, mVideoHeight);
                    }
                    next += FRAME_INTERVAL_MS;
                    long delay = next - System.currentTimeMillis();
                    if (delay > 0) {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        });
        mFrameThread = thread;
        thread.start();
    }

    /** Stops the frames. */
    public synchronized void onPause() {
        if (mFrameThread != null) {
            mFrameThread.interrupt();
            mFrameThread = null;
        }
    }

    public void uninit() {
        onPause();
        mOutputListener = null;
        mLiveView = null;
    }
}
