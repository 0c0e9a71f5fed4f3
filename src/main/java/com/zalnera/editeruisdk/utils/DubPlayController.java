/*
 * Plays recorded dub clips as raw PCM in step with the editor's timeline. After setDubs, the
 * caller reports the current position through syncronisePlayTime, which picks the dub covering
 * that moment and starts one background thread. That thread streams the file into an AudioTrack
 * from the matching byte offset. stop() stops and releases the track and interrupts the thread.
 * mTrack, mPlayingModel and mPlayingThread are shared between the caller's thread and the playback
 * thread, and that thread clears the latter two when it finishes on its own.
 */
package com.zalnera.editeruisdk.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zalnera.editersdk.DubInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class DubPlayController {

    private ArrayList<DubInfo> mPlayList = new ArrayList<>();

    private int mBuffSize;
    private AudioTrack mTrack;
    private DubInfo mPlayingModel;
    private WeakReference<Thread> mPlayingThread;

    /**
     * Replaces the dubs searched by syncronisePlayTime. A dub that is already playing keeps
     * playing.
     */
    public void setDubs(Collection<DubInfo> dubInfos) {
        mPlayList.clear();
        mPlayList.addAll(dubInfos);
    }

    public void syncronisePlayTime(long timeMilliseconds) {
        // The current dub stays selected while the time lies within its bounds, inclusive. A new
        // dub is picked only if the time lies strictly between its start and end.
        if (mPlayingModel == null || mPlayingModel.startPosition > timeMilliseconds || mPlayingModel.endPosition < timeMilliseconds) {
            mPlayingModel = null;
            for (DubInfo model : mPlayList) {
                if (model.startPosition < timeMilliseconds && model.endPosition > timeMilliseconds) {
                    mPlayingModel = model;
                    play(mPlayingModel, timeMilliseconds);
                    break;
                }
            }
        } else if (mTrack == null) {//当前配音未在播放时，从当前时间重新开始播放
            play(mPlayingModel, timeMilliseconds);
        }
    }

    private void play(final DubInfo model, final long timeMilliseconds) {
        if (mPlayingThread == null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The file is read as 8 kHz mono 16-bit PCM, and the track is opened with
                    // those parameters.
                    mBuffSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    InputStream inputStream = null;
                    AudioTrack track = null;
                    int readCount;
                    byte[] buffer = null;
                    try {
                        // 8000 samples per second at 2 bytes each is 16 bytes per millisecond. At
                        // time 2500 ms into a dub starting at 1000 ms, 1500 ms × 16 = 24000 bytes
                        // are skipped.
                        int startByte = (int) ((timeMilliseconds - model.startPosition) * 16);
                        buffer = new byte[512];
                        File file = new File(model.path);
                        if (!file.exists()) {
                            return;
                        }
                        inputStream = new FileInputStream(file);

                        // This thread plays only its own track: after stop() mTrack may already be
                        // the track of a newer playback.
                        mTrack = track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, mBuffSize, AudioTrack.MODE_STREAM);

                        // The dub's volume is treated as a percentage of the track's maximum, so
                        // 50 gives half of getMaxVolume().
                        float volume = model.volume / 100f * AudioTrack.getMaxVolume();
                        track.setStereoVolume(volume, volume);
                        track.play();
                        track.setPlaybackPositionUpdateListener(mUpdateListener);
                        inputStream.skip(startByte);

                        // write() blocks in stream mode, which paces this loop at the playback
                        // rate. stop() interrupts this thread and stops and releases its track.
                        while (!Thread.currentThread().isInterrupted() && (readCount = inputStream.read(buffer)) != -1) {
                            track.write(buffer, 0, readCount);
                        }
                        if (!Thread.currentThread().isInterrupted()) {
                            track.stop();
                        }
                        // A thread interrupted by stop() has had its track stopped already, so
                        // here it only releases it.
                        track.release();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (track != null) {
                            track.stop();
                            track.release();
                        }
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Clearing these lets the next syncronisePlayTime start a new thread. A
                        // thread that stop() interrupted leaves them to the newer playback.
                        if (!Thread.currentThread().isInterrupted()) {
                            mPlayingModel = null;
                            mPlayingThread = null;
                        }
                    }
                }
            };
            Thread thread = new Thread(runnable);
            mPlayingThread = new WeakReference<>(thread);
            thread.start();
        }
    }

    public void stop() {
        if (mTrack == null) {
            mPlayingModel = null;
        } else {
            try {
                mTrack.stop();
            } catch (Exception e) {

            }
            if (mPlayingThread != null && mPlayingThread.get().isAlive()) {
                mPlayingThread.get().interrupt();
                mPlayingThread.clear();
                mPlayingThread = null;
            }
            mTrack.release();
            mTrack = null;
            mPlayingModel = null;
        }
    }

    public void release() {
        mPlayList.clear();
    }

    private AudioTrack.OnPlaybackPositionUpdateListener mUpdateListener = new AudioTrack.OnPlaybackPositionUpdateListener() {
        @Override
        public void onMarkerReached(AudioTrack track) {

        }

        @Override
        public void onPeriodicNotification(AudioTrack track) {

        }
    };

    /**
     * Applies to the live track and also stores the value on the current dub, so a restart of that
     * dub plays at the new volume.
     */
    public void setVolume(int volume) {
        if (mTrack != null) {
            float volumef = volume / 100f * AudioTrack.getMaxVolume();
            mTrack.setStereoVolume(volumef, volumef);
        }
        if (mPlayingModel != null) {
            mPlayingModel.volume = volume;
        }
    }

    /**
     * The dub chosen by the latest sync, or null when none is selected.
     */
    public DubInfo getPlayingDub() {
        return mPlayingModel;
    }
}
