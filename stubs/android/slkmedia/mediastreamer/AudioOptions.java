// Stand-in for the native media engine's streamer audio settings (the stand-in streamer only logs
// whether there is audio).
package android.slkmedia.mediastreamer;

public class AudioOptions {
    public boolean hasAudio;
    public int audioSampleRate;
    public int audioNumChannels;
    public int audioBitRate;
}
