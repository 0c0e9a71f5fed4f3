// Stand-in for the native media engine's merge input: one source clip and the range of it to use.
package android.slkmedia.mediaprocesser;

public class MediaMaterial {
    public String url;
    /** 0: video clip. */
    public int media_material_type;
    /** Range of the source to use, in ms. */
    public long startPos;
    public long endPos;
    /** Playback rate; the clip lasts (endPos - startPos) / speed in the product. */
    public float speed = 1.0f;

    @Override
    public String toString() {
        return "MediaMaterial{url=" + url + ", type=" + media_material_type + ", startPos=" + startPos
                + ", endPos=" + endPos + ", speed=" + speed + "}";
    }
}
