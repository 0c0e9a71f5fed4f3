// Stand-in for the native media engine's streamer video settings (the stand-in streamer uses the
// size for the recorded file and does not use the rest).
package android.slkmedia.mediastreamer;

public class VideoOptions {
    public boolean hasVideo;
    public int videoEncodeType;
    public int videoWidth;
    public int videoHeight;
    public int videoFps;
    public int videoBitRate;
    public int videoRawType;
    public int encodeMode;
    public int quality;
    public int maxKeyFrameIntervalMs;
    public boolean bStrictCBR;
    public int deblockingFilterFactor;
}
