package com.zalnera.editeruisdk.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.zalnera.editeruisdk.PPVideoEditUISdkImpl;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone into a headerless 8 kHz mono 16-bit PCM file (16 bytes per ms) in the
 * audio cache folder, the format DubPlayController plays. Each startRecord makes a new file.
 */
public class AudioRecorder {

    private static final int SAMPLE_RATE = 8000;

    /**
     * The thread writing the current recording. A worker stops as soon as this is no longer
     * itself, so a new recording can start while the last one is still being stopped.
     */
    private volatile Thread mRecordThread;
    private String mFilePath;

    /**
     * Starts recording at once, on the calling thread, so the file begins at the moment of the
     * call. The samples are written to the file on a worker thread.
     */
    public void startRecord() {
        final String path = PPVideoEditUISdkImpl.mAudioCachePath + "/dub_" + System.currentTimeMillis() + ".pcm";
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
        mFilePath = path;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(path);
                    while (mRecordThread == Thread.currentThread()) {
                        int count = audioRecord.read(buffer, 0, buffer.length);
                        if (count > 0) {
                            out.write(buffer, 0, count);
                        }
                    }
                } catch (IOException e) {
                    Log.e(ConstInfo.TAG, "AudioRecorder write " + path + " failed", e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    audioRecord.stop();
                    audioRecord.release();
                }
            }
        });
        mRecordThread.start();
    }

    /**
     * Stops the current recording and waits until its file is complete, so it may block for one
     * buffer; callers run it off the UI thread.
     *
     * @return the path of the recorded PCM file
     */
    public String stopRecord() {
        Thread thread = mRecordThread;
        String path = mFilePath;
        mRecordThread = null;
        // A second stop of the same recording finds no thread and returns the same path.
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return path;
    }
}
