// Stand-in for the native media engine's streamer callback interface.
package android.slkmedia.mediastreamer;

public interface MediaStreamerListener {
    void onMediaStreamerConnecting();

    void onMediaStreamerConnected();

    void onMediaStreamerStreaming();

    /** 0: connect failed. */
    void onMediaStreamerError(int errorType);

    /** 5: real fps, 8: recorded time in 100 ms units. */
    void onMediaStreamerInfo(int infoType, int infoValue);

    void onMediaStreamerEnd();
}
