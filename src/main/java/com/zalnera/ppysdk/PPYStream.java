package com.zalnera.ppysdk;

import android.content.Context;

/**
 * The recorder facade of the record screens. CreateStream makes the PPYStreamerImpl; every other
 * call hands on to it.
 */
public class PPYStream {
    private PPYStreamerImpl mStreamer;

    public void CreateStream(Context context, PPYStreamerConfig config, PPYLiveView liveView) {
        mStreamer = new PPYStreamerImpl(context, config, liveView);
    }

    public void setPPYStatusListener(PPYStatusListener listener) {
        mStreamer.setStatusListener(listener);
    }

    /**
     * Where the next StartStream writes: a local file path or a streaming URL.
     */
    public void setPublishUrl(String url) {
        mStreamer.setUrl(url);
    }

    public void StartStream() {
        mStreamer.start();
    }

    public void StopStream() {
        mStreamer.stop();
    }

    public void EnableBeauty(boolean enable) {
        mStreamer.enableBeauty(enable);
    }

    public boolean IsSupportFlashlight() {
        return mStreamer.isFlashlightSupported();
    }

    public void setFlashLightState(boolean lightOn) {
        mStreamer.setFlashLight(lightOn);
    }

    public void SwitchCamera() {
        mStreamer.switchCamera();
    }

    public void OnResume() {
        mStreamer.resumeCapture();
    }

    public void OnPause() {
        mStreamer.pauseCapture();
    }

    /**
     * Stops any stream for good, then shuts the camera engine down.
     */
    public void OnDestroy() {
        mStreamer.release();
        mStreamer.uninit();
    }
}
