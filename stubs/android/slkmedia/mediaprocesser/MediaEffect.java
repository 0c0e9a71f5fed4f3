// Stand-in for the native media engine's merge effect: a filter, subtitle image or audio track laid
// over the product's timeline. The stand-in merger only logs the effects it is given.
package android.slkmedia.mediaprocesser;

public class MediaEffect {
    public String url;
    /** 2: audio (music, dub), 4: subtitle image, 6: filter. */
    public int media_effect_type;
    /** Window on the product's timeline. */
    public long effect_in_pos;
    public long effect_out_pos;
    public int gpu_image_filter_type;
    public int x;
    public int y;
    public float scale;
    public int rotation;
    /** Range of the effect's own source to use (audio). */
    public long startPos;
    public long endPos;
    /** 0..1 (audio). */
    public float volume;

    @Override
    public String toString() {
        return "MediaEffect{url=" + url + ", type=" + media_effect_type + ", in=" + effect_in_pos
                + ", out=" + effect_out_pos + ", filter=" + gpu_image_filter_type + ", x=" + x + ", y=" + y
                + ", scale=" + scale + ", rotation=" + rotation + ", startPos=" + startPos
                + ", endPos=" + endPos + ", volume=" + volume + "}";
    }
}
