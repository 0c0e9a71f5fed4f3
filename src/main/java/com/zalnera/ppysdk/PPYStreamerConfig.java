package com.zalnera.ppysdk;

/**
 * Settings for PPYStream.CreateStream. Bitrates are in kbps. Nothing sets the orientation, the
 * audio sample rate or the audio bitrate, so they keep their defaults (portrait, 44100 Hz,
 * 64 kbps).
 */
public class PPYStreamerConfig {
    /**
     * A size with public fields, as the record screens read them.
     */
    public static class VideoSize {
        public int width;
        public int height;

        public VideoSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private boolean mDefaultFront = true;
    private boolean mDefaultLandscape = false;
    private VIDEO_RESOLUTION_TYPE mVideoResolution = VIDEO_RESOLUTION_TYPE.VIDEO_RESOLUTION_480P;
    private int mVideoBitrate = 800;
    private int mFrameRate = 30;
    private int mSampleAudioRateInHz = 44100;
    private int mAudioBitrate = 64;

    public boolean isDefaultFront() {
        return mDefaultFront;
    }

    public void setDefaultFront(boolean defaultFront) {
        mDefaultFront = defaultFront;
    }

    public boolean isDefaultLandscape() {
        return mDefaultLandscape;
    }

    public void setVideoResolution(VIDEO_RESOLUTION_TYPE resolution) {
        mVideoResolution = resolution;
    }

    /**
     * The portrait capture size of the resolution (width is the "P" value): 480P 480x640,
     * 540P 540x960, 720P 720x1280.
     */
    public VideoSize getVideoTargetSize() {
        switch (mVideoResolution) {
            case VIDEO_RESOLUTION_540P:
                return new VideoSize(540, 960);
            case VIDEO_RESOLUTION_720P:
                return new VideoSize(720, 1280);
            case VIDEO_RESOLUTION_480P:
            default:
                return new VideoSize(480, 640);
        }
    }

    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    public void setVideoBitrate(int videoBitrate) {
        mVideoBitrate = videoBitrate;
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    public void setFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    public int getSampleAudioRateInHz() {
        return mSampleAudioRateInHz;
    }

    public int getAudioBitrate() {
        return mAudioBitrate;
    }
}
