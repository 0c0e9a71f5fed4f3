// Stands in for the native media engine's source description (see VideoPlayer).
package android.slkmedia.mediaplayer;

/**
 * One entry of a multi-source timeline: the part startPos..endPos (ms within the file) of url.
 * An endPos of 0 or less, or past the file's end, means up to the end of the file.
 */
public class MediaSource {
    public String url;
    public long startPos = 0;
    public long endPos = 0;
    /**
     * The editing speed of this source. It is kept only; the app sets the play rate itself.
     */
    public float speed = 1.0f;
}
