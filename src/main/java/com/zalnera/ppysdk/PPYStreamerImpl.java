/*
 * Drives a live push stream: a camera and beauty engine hands processed frames to
 * onFrameAvailable, which forwards them to a MediaStreamer that start() builds from the config and
 * from the URL given to setUrl, rewritten by prepareUrl. Streamer callbacks become numeric states
 * on the status listener, and an error while streaming stops the session and schedules start()
 * again after 3 s unless release() set stopRequested. Three timers share the object's monitor: two
 * sample the latest reported bitrate and fps every 10 s, and a heartbeat averages those samples
 * into a log each minute and resets them, as stop() also does for the end log. pauseCapture and
 * resumeCapture switch the camera off and on, and while it is off a handler loop pushes blank
 * frames instead; setUrl must be called before start().
 */
package com.zalnera.ppysdk;

import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.slkmedia.mediastreamer.AudioOptions;
import android.slkmedia.mediastreamer.MediaStreamer;
import android.slkmedia.mediastreamer.MediaStreamerListener;
import android.slkmedia.mediastreamer.VideoOptions;
import android.util.Log;

import com.zalnera.magicsdk.PPMagic;
import com.zalnera.magicsdk.PPMagicOutputListener;
import com.zalnera.ppylogsdk.PPYLog;
import com.zalnera.ppylogsdk.mode.LiveBeginLog;
import com.zalnera.ppylogsdk.mode.LiveEndLog;
import com.zalnera.ppylogsdk.mode.LiveHeartbeatLog;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered in the first constructor as the engine's output listener, so camera frames arrive
 * through onFrameAvailable.
 */
public class PPYStreamerImpl implements PPMagicOutputListener {
    /**
     * Non-null exactly while a session exists: start() returns early when it is set, and stop()
     * sets it back to null.
     */
    private MediaStreamer streamer;

    private PPYStatusListener statusListener;

    PPMagic magicEngine = new PPMagic();

    private PPYStreamerConfig config;

    private Context context;

    private Timer heartbeatTimer;
    /**
     * Last value reported for info type 4. It stays 0 until the first report, and getVideoBitrate
     * falls back to the config then; stop() does not clear it.
     */
    int realBitrate = 0;
    /**
     * Running sum and count of 10 s samples, averaged and reset by the heartbeat and by stop().
     * Example: samples 800, 1000 and 1200 give an average of 3000/3 = 1000.
     */
    private long totalBitrate = 0;
    private long bitrateSamples = 0;
    private Timer bitrateTimer;

    int realFps = 0;
    private long totalFps = 0;
    private long fpsSamples = 0;
    private Timer fpsTimer;

    /**
     * The first heartbeat fires one minute after the session starts, then every minute.
     */
    private long heartbeatIntervalMs = 60 * 1000L;

    /**
     * Set only by release() and cleared by start(). It blocks the automatic retry and keeps
     * lastError out of the heartbeat and end logs.
     */
    private boolean stopRequested = false;
    /**
     * Makes stop() act once per session; start() clears it.
     */
    private boolean isStopped = false;
    /**
     * Only an error callback overwrites this; start() leaves it as it was.
     */
    private String lastError = "";
    private boolean isStreaming = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * the retry and the blank-frame loop run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * One shared instance, so removeCallbacks in stop() can find and cancel a pending retry.
     */
    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            start();
        }
    };
    /**
     * Starts at 3000/10 = 300 ms. start() replaces it with 1000/frameRate, and it serves as the
     * period of the blank-frame loop.
     */
    int frameIntervalMs = 3000/10;
    // While the camera is paused, keeps feeding a blank frame to the streamer
    private Runnable previewFrameRunnable = new Runnable() {
        @Override
        public void run() {
            pushPreviewFrame();
            // Reposts itself, so the loop runs until resumeCapture or release removes it; while
            // not streaming, each pass does nothing.
            handler.postDelayed(previewFrameRunnable,frameIntervalMs);
        }
    };
    private long startTime = 0;
    /**
     * False at first, so onFrameAvailable drops every frame until resumeCapture is called.
     */
    boolean cameraActive = false;

    public PPYStreamerImpl(Context context, PPYStreamerConfig config, PPYLiveView liveView) {
        this.config = config;
        this.context = context;
        // Initializes the engine with the preview view, front-camera and landscape defaults and
        // the target video size.
        magicEngine.init(liveView,config.isDefaultFront(),false,config.isDefaultLandscape(),config.getVideoTargetSize().width,config.getVideoTargetSize().height);
        magicEngine.setMagicOutputListener(this);
    }

    private String prepareUrl(String url){
        if(!(url != null && !url.isEmpty() && (url.startsWith("http") || url.startsWith("rtmp")))){
            return url;
        }
        Uri uri = Uri.parse(url);
        if(uri != null){
            String scheme = uri.getScheme();
            String cpn = uri.getQueryParameter("cpn");
            String ppyunid = uri.getQueryParameter("ppyunid");
            String ppy_dpf = uri.getQueryParameter("ydpf_ut");
            String lastPath = uri.getLastPathSegment();
            // A file extension in the last path segment overrides the URL scheme when choosing the
            // media type.
            if(lastPath.indexOf(".m3u8") != -1){
                scheme = "m3u8";
            }
            else if(lastPath.indexOf(".mp4") != -1){
                scheme = "mp4";
            } else if(lastPath.indexOf(".flv") != -1){
                scheme = "flv";
            }

            // For m3u8 a chid parameter replaces ppyunid as the id put in the log.
            if(scheme.equals("m3u8") && uri.getQueryParameter("chid") != null){
                ppyunid = uri.getQueryParameter("chid");
            }

            Log.d("---PPYSDK---Impl","scheme="+scheme+" cpn="+cpn+" ppyunid="+ppyunid+" lastpath="+lastPath+" ydpf_ut="+ppy_dpf);

            if(cpn != null && !cpn.isEmpty()){
                PPYLog.getInstance().setClientName(cpn);
            } else {
                PPYLog.getInstance().setClientName("ppysdk");
            }

            int uId = 0;
            if(ppyunid != null && !ppyunid.isEmpty()){
                // Integer.parseInt throws NumberFormatException when ppyunid is not a decimal int,
                // and that exception leaves prepareUrl and start().
                uId = Integer.parseInt(ppyunid);
            }

            int mediaType = 0;
            // Maps the scheme to a log media type: rtmp 1, m3u8 2, flv 3, mp4 4, and any other
            // scheme 3.
            if(scheme != null && !scheme.isEmpty()){
                if(scheme.equals("m3u8")){
                    mediaType = 2;
                } else if(scheme.equals("rtmp")){
                    mediaType = 1;
                } else if(scheme.equals("mp4")){
                    mediaType = 4;
                } else if(scheme.equals("flv")){
                    mediaType = 3;
                } else {
                    mediaType = 3;
                }
            }

            PPYLog.getInstance().setMediaLogInfo(uId,mediaType,0);
            // Appends the id only when absent. Because start() stores the prepared URL back into
            // url, a retry sees ydpf_ut and does not append it again.
            if(ppy_dpf == null){
                if(url.indexOf("?") == -1){
                    url += "?ydpf_ut="+PPYLog.getInstance().getAppUuid();
                } else{
                    url += "&ydpf_ut="+PPYLog.getInstance().getAppUuid();
                }
            }
        }
        return url;
    }

    /**
     * Pushes an all-zero buffer of width × height × 4 bytes, with the same trailing arguments as
     * camera frames. The buffer is allocated on first use at the engine's size at that moment and
     * then reused; 720×1280 gives 3,686,400 bytes.
     */
    private void pushPreviewFrame(){
        if(streamer == null || isStreaming == false){
            return;
        }
        int width = magicEngine.getVideoWdith();
        int height = magicEngine.getVideoHeight();

        if(frameBuffer == null){
            frameBuffer = ByteBuffer.allocate(width * height*4).array();
        }

        streamer.InputPreviewFrame(frameBuffer,width,height,0,5);
    }

    /**
     * Synchronized with stop() and with the timer tasks. Both flags are cleared before the early
     * return, so calling start() while a session runs still re-enables retries.
     */
    public synchronized void start(){
        isStopped = false;
        stopRequested = false;
        Log.d("---PPYSDK---Impl","start steamer");
        if (streamer != null) {
            Log.w("---PPYSDK---Impl", "MediaStreamer is Working!!");
            return;
        }

        startTime = System.currentTimeMillis();
        streamer = new MediaStreamer();
        VideoOptions videoOptions = new VideoOptions();
        videoOptions.hasVideo = true;
        videoOptions.videoEncodeType = 1;
        videoOptions.videoWidth = getVideoWidth();
        videoOptions.videoHeight = getVideoHeight();

        // Float division, then truncation: 15 fps gives 66 ms and 25 fps gives 40 ms. A frame rate
        // of 0 divides to Infinity, which the cast turns into Integer.MAX_VALUE.
        frameIntervalMs = (int)(1000.0F/config.getFrameRate());

        videoOptions.videoFps = config.getFrameRate();
        videoOptions.videoBitRate = config.getVideoBitrate();
        videoOptions.videoRawType = 1;
        videoOptions.encodeMode = 1;
        videoOptions.quality = 0;
        // The encoder puts a key frame at least every 2000 ms; the other numeric option values are
        // passed as they stand.
        videoOptions.maxKeyFrameIntervalMs = 2000;
        videoOptions.bStrictCBR = true;
        videoOptions.deblockingFilterFactor = 0;

        AudioOptions audioOptions = new AudioOptions();
        audioOptions.hasAudio = true;
        audioOptions.audioSampleRate = config.getSampleAudioRateInHz();
        // Audio is always mono; the sample rate and bitrate come from the config.
        audioOptions.audioNumChannels = 1;
        audioOptions.audioBitRate = config.getAudioBitrate();

        // The prepared URL replaces the field, so a retry reuses it as it is.
        url = prepareUrl(url);
        // The timeout goes on the published URL only, so a retry does not append it again.
        String publishUrl = url;
        if(url.startsWith("rtmp")){
            publishUrl += " timeout=2";
        }
        Log.d("---PPYSDK---Impl","start_stream PublishUrl="+publishUrl);

        streamer.Start(videoOptions, audioOptions, publishUrl);
        Log.d("---PPYSDK---Impl","start steamer end");


        // Set only after Start returns. Camera frames, blank frames and error handling are all
        // gated on this flag.
        isStreaming = true;

        LiveBeginLog e = new LiveBeginLog();
        e.setEvent_time(startTime);
        PPYLog.getInstance().post(e);

        // Created once per session; stop() cancels it and sets it to null, so the next start()
        // creates a fresh one.
        if(heartbeatTimer == null){
            heartbeatTimer = new Timer();
            heartbeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Holding the instance lock makes averaging and reset atomic with respect to
                    // the sampling tasks and stop(). With no samples yet, the configured bitrate
                    // and frame rate are reported instead.
                    synchronized (PPYStreamerImpl.this) {
                        LiveHeartbeatLog e = new LiveHeartbeatLog();
                        if(bitrateSamples > 0){
                            e.setAverage_bitrate(""+totalBitrate/bitrateSamples);
                        } else{
                            e.setAverage_bitrate(""+config.getVideoBitrate());
                        }
                        if(fpsSamples > 0){
                            e.setAverage_fps(""+totalFps/fpsSamples);
                        } else{
                            e.setAverage_fps(""+config.getFrameRate());
                        }
                        e.setDefault_bitrate(""+config.getVideoBitrate());
                        e.setDefault_fps(""+config.getFrameRate());
                        if(stopRequested == false){
                            e.setNetwork_exception(lastError);
                        }

                        PPYLog.getInstance().post(e);

                        bitrateSamples = 0;
                        totalBitrate = 0;

                        fpsSamples = 0;
                        totalFps = 0;
                    }
                }
            },heartbeatIntervalMs,heartbeatIntervalMs);
        }

        // Streamer events map to states 11 connecting, 12 connected, 13 streaming and 14 end.
        // stop() also reports 14 by itself.
        streamer.setMediaStreamerListener(new MediaStreamerListener() {
            @Override
            public void onMediaStreamerStreaming() {
                Log.d("---PPYSDK---Impl","CALLBACK_MEDIA_STREAMER_STREAMING");
                if(statusListener != null){
                    statusListener.onStateChanged(13,null);
                }
            }

            @Override
            public void onMediaStreamerConnecting() {
                Log.d("---PPYSDK---Impl","CALLBACK_MEDIA_STREAMER_CONNECTING");
                if(statusListener != null){
                    statusListener.onStateChanged(11,null);
                }
            }

            @Override
            public void onMediaStreamerConnected() {
                if(statusListener != null){
                    statusListener.onStateChanged(12,null);
                }
            }

            @Override
            public void onMediaStreamerEnd() {
                Log.d("---PPYSDK---Impl","onMediaStreamerEnd");

                if(statusListener != null){
                    statusListener.onStateChanged(14,null);
                }
            }

            @Override
            public void onMediaStreamerError(int errorType) {
                Log.d("---PPYSDK---Impl","CALLBACK_MEDIA_STREAMER_ERROR errortype="+errorType+" mIsStreaming="+isStreaming);
                if(isStreaming){
                    switch (errorType) {
                        case 0:
                            lastError = "CALLBACK_MEDIA_STREAMER_ERROR_CONNECT_FAIL";
                            if(statusListener != null){
                                statusListener.onStateChanged(20,lastError);
                            }
                            break;
                        case 1:
                            lastError = "CALLBACK_MEDIA_STREAMER_ERROR_MUX_FAIL";
                            if(statusListener != null){
                                statusListener.onStateChanged(21,lastError);
                            }
                            break;
                        case 2:
                            lastError = "CALLBACK_MEDIA_STREAMER_ERROR_COLORSPACECONVERT_FAIL";
                            if(statusListener != null){
                                statusListener.onStateChanged(22,lastError);
                            }
                            break;
                        case 3:
                            lastError = "CALLBACK_MEDIA_STREAMER_ERROR_VIDEO_ENCODE_FAIL";
                            if(statusListener != null){
                                statusListener.onStateChanged(23,lastError);
                            }
                            break;
                        case 4:
                            lastError = "CALLBACK_MEDIA_STREAMER_ERROR_AUDIO_CAPTURE_START_FAIL";
                            if(statusListener != null){
                                statusListener.onStateChanged(24,lastError);
                            }
                            break;
                        case 5:
                            lastError = "CALLBACK_MEDIA_STREAMER_ERROR_AUDIO_ENCODE_FAIL";
                            if(statusListener != null){
                                statusListener.onStateChanged(25,lastError);
                            }
                            break;
                        case 6:
                            lastError = "CALLBACK_MEDIA_STREAMER_ERROR_AUDIO_CAPTURE_STOP_FAIL";
                            if(statusListener != null){
                                statusListener.onStateChanged(30,lastError);
                            }
                            break;
                        case -1:
                            lastError = "CALLBACK_MEDIA_STREAMER_ERROR_UNKNOWN";
                            if(statusListener != null){
                                statusListener.onStateChanged(26,lastError);
                            }
                            break;
                        case 7:
                            lastError = "CALLBACK_MEDIA_STREAMER_ERROR_POOR_NETWORK";
                            if(statusListener != null){
                                statusListener.onStateChanged(29,lastError);
                            }
                            break;
                        default:
                            break;
                    }
                    // Runs on the callback thread under the instance lock. The session ends first,
                    // then state 15 carries the reason.
                    stop();
                    if(statusListener != null){
                        statusListener.onStateChanged(15,lastError);
                    }

                    // Retry unless the caller asked to stop
                    if(stopRequested == false) {
                        // The retry runs start() on the handler's thread 3 s later. stop() and
                        // release() remove any pending retry.
                        handler.postDelayed(restartRunnable, 3000);
                    }
                }
            }

            @Override
            public void onMediaStreamerInfo(int infoType, int infoValue) {
                Log.d("---PPYSDK---Impl","CALLBACK_MEDIA_STREAMER_INFO infoType="+infoType+" infoValue="+infoValue);

                // Info types: 4 is the real bitrate, 5 the real fps, 2 a delay that is only
                // logged, and 6, 7 and 8 become states 27, 28 and 32, with 8 also passing the
                // value.
                if(infoType == 4) {
                    Log.i("---PPYSDK---Impl", "Real bitrate : " + String.valueOf(infoValue));
                    realBitrate = infoValue;
                    // The sampling timer starts at the first report. Every 10 s it adds the latest
                    // value, so the average is taken over time slices, not reports: a single
                    // report of 900 followed by 30 s of silence yields three samples of 900.
                    if(bitrateTimer == null){
                        bitrateTimer = new Timer();
                        bitrateTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (PPYStreamerImpl.this) {
                                    totalBitrate += realBitrate;
                                    bitrateSamples++;
                                }
                            }
                        },10000,10000);
                    }

                } else if(infoType == 5){
                    Log.i("---PPYSDK---Impl", "Real fps : " + String.valueOf(infoValue));
                    realFps = infoValue;
                    if(fpsTimer == null){
                        fpsTimer = new Timer();
                        fpsTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (PPYStreamerImpl.this) {
                                    totalFps += realFps;
                                    fpsSamples++;
                                }
                            }
                        },10000,10000);
                    }

                } else if(infoType == 2){
                    Log.i("---PPYSDK---Impl", "Delay time : " + String.valueOf(infoValue));
                } else if(infoType == 6){
                    if(statusListener != null){
                        statusListener.onStateChanged(27,null);
                    }
                } else if(infoType == 7){
                    if(statusListener != null){
                        statusListener.onStateChanged(28,null);
                    }
                } else if(infoType == 8){
                    if(statusListener != null){
                        statusListener.onStateChanged(32,infoValue);
                    }
                }
            }
        });
    }

    public void setBeauty(float skinBeautyParamX,float skinWhitenParamX,float ruddyParamX){
        magicEngine.setBeautyParam(skinBeautyParamX, skinWhitenParamX, ruddyParamX);
    }

    public void setStatusListener(PPYStatusListener l){
        this.statusListener = l;
    }

    /**
     * Set by setUrl and overwritten by start() with the prepared form.
     */
    private String url;
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Has an effect only while a session exists; before start() the call is ignored.
     */
    public void enableAudio(boolean enable){
        if(streamer != null){
            streamer.EnableAudio(enable);
        }
    }

    public synchronized void stop(){
        // Any pending retry is removed, even when already stopped. An error posts its retry only
        // after its own stop().
        handler.removeCallbacks(restartRunnable);
        if(isStopped){
            return;
        }
        isStopped = true;

        Log.d("---PPYSDK---Impl","stop steamer");

        // Reached when stop() comes before any start(); isStopped is still set, so a repeat call
        // returns at once.
        if(streamer == null) {
            Log.w("---PPYSDK---Impl","MediaStreamer is not Working!!");
            return;
        }

        // Timers are cancelled and dropped before the end log is built, and the instance lock held
        // here keeps any sample from landing between averaging and reset.
        if(bitrateTimer != null){
            bitrateTimer.cancel();
            bitrateTimer.purge();
            bitrateTimer = null;
        }

        if(fpsTimer != null){
            fpsTimer.cancel();
            fpsTimer.purge();
            fpsTimer = null;
        }

        if(heartbeatTimer != null){
            heartbeatTimer.cancel();
            heartbeatTimer.purge();
            heartbeatTimer = null;
        }

        long duration = System.currentTimeMillis()-startTime;
        LiveEndLog e = new LiveEndLog();
        // Milliseconds cast to int, for example 90,000 for a 90 s session; an int holds about 24.8
        // days of milliseconds.
        e.setLive_duration((int)duration);
        if(bitrateSamples > 0){
            e.setAverage_bitrate(""+totalBitrate/bitrateSamples);
        } else{
            e.setAverage_bitrate(""+config.getVideoBitrate());
        }
        if(fpsSamples > 0){
            e.setAverage_fps(""+totalFps/fpsSamples);
        } else{
            e.setAverage_fps(""+config.getFrameRate());
        }
        if(stopRequested == false) {
            e.setNetwork_exception(lastError);
        }
        PPYLog.getInstance().post(e);

        totalBitrate = 0;
        bitrateSamples = 0;

        fpsSamples = 0;
        totalFps = 0;

        isStreaming = false;
        // The listener is detached before Stop(); the end state is reported below by this method
        // itself.
        streamer.setMediaStreamerListener(null);
        streamer.Stop();
        streamer = null;

        if(statusListener != null){
            statusListener.onStateChanged(14,null);
        }

        Log.d("---PPYSDK---Impl","CALLBACK_MEDIA_STREAMER_END");
    }

    public void enableBeauty(boolean enable){
        magicEngine.enableBeauty(enable);
    }

    /**
     * The same as start(): a no-op apart from clearing the stop flags when a session is already
     * running.
     */
    public void restart() {
        start();
    }

    public void setFlashLight(boolean lightOn){
        magicEngine.setFlashLightState(lightOn);
    }

    /**
     * stopRequested must be set before stop() so the end log omits lastError. stop() removes a
     * retry pending after an error, and the blank-frame loop is removed even when already stopped.
     */
    public void release(){
        stopRequested = true;
        stop();
        handler.removeCallbacks(previewFrameRunnable);
    }

    public void setFrontCameraMirror(boolean enable){
        magicEngine.enableFrontCameraMirror(enable);
    }

    public void switchCamera(){
        magicEngine.switchCamera();
    }

    public boolean isFlashlightSupported(){
        return magicEngine.isSupportFlashlight();
    }

    public boolean hasMultipleCameras(){
        // Counts the device's cameras through android.hardware.Camera, without asking the engine.
        return Camera.getNumberOfCameras() > 1;
    }

    public boolean isStreaming(){
        return isStreaming;
    }

    /**
     * Leaves config and context null and neither initializes the engine nor registers this object
     * as its listener.
     */
    public PPYStreamerImpl(){

    }

    public boolean isCameraActive(){
        return cameraActive;
    }

    /**
     * Acts only when the camera is off: it stops the blank-frame loop, resumes the engine and
     * reports state 10. Repeated calls do nothing more.
     */
    public void resumeCapture(){
        if(!cameraActive) {
            Log.d("---PPYSDK---Impl", "OnResume startCameraCapture");

            handler.removeCallbacks(previewFrameRunnable);

            magicEngine.onResume();
            if (statusListener != null) {
                statusListener.onStateChanged(10, null);
            }
        }
        cameraActive = true;
    }

    /**
     * Acts only when the camera is on: it pauses the engine and starts the blank-frame loop after
     * one frame interval. Because cameraActive starts false, a pause before the first resume does
     * nothing, and a second pause never posts the loop twice.
     */
    public void pauseCapture(){
        if(cameraActive) {
            Log.d("---PPYSDK---Impl", "OnPause stopCameraCapture");

            magicEngine.onPause();

            handler.postDelayed(previewFrameRunnable,frameIntervalMs);
        }
        cameraActive = false;
    }

    /**
     * Separate from release(), which stops streaming but does not call this.
     */
    public void uninit() {
        magicEngine.uninit();
    }

    public int getVideoWidth(){
        return magicEngine.getVideoWdith();
    }

    public int getVideoHeight(){
        return magicEngine.getVideoHeight();
    }

    public int getVideoBitrate(){
        // Returns the last reported bitrate, or the configured one while none has been reported.
        return realBitrate == 0 ? config.getVideoBitrate():realBitrate;
    }

    /**
     * Lazily allocated by pushPreviewFrame and kept for the life of the object.
     */
    byte[] frameBuffer = null;
    @Override
    public void onFrameAvailable(byte[] data, int width, int height) {
        if(data != null && streamer != null && isStreaming && cameraActive) {
            streamer.InputPreviewFrame(data,width,height,0,5);
        }
    }

    public int getAudioBitrate(){
        return config.getAudioBitrate();
    }

    public int getFrameRate(){
        // Returns the last reported fps, or the configured frame rate while none has been
        // reported.
        return realFps == 0?config.getFrameRate():realFps;
    }
}
