// Stand-in for the native media engine's processing callback interface (thumbnail extractor and
// merger report through it from their worker threads).
package android.slkmedia.mediaprocesser;

public interface MediaProcesserListener {
    void onMediaProcesserError(int error);

    /** info 1: position reached, in seconds. */
    void onMediaProcesserInfo(int info, int value);

    void onMediaProcesserMediaDetailInfo(long totalDuration, int videoWidth, int videoHeight);

    /** One call per thumbnail written. */
    void onMediaProcesserMediaThumbnail(String imagePath);

    void onMediaProcesserEnd();
}
