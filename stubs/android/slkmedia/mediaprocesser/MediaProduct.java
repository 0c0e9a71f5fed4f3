// Stand-in for the native media engine's merge output description.
package android.slkmedia.mediaprocesser;

public class MediaProduct {
    /** 0: MP4 file. */
    public int media_product_type;
    public String url;
    public boolean hasVideo;
    public boolean hasAudio;
    public int videoWidth;
    public int videoHeight;
    public int bps;
}
