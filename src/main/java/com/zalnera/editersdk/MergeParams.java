/*
 * Holds the inputs for one merge job: video segments, subtitles and dubs as public lists, plus
 * background music with its volume and the output width, height and bit rate behind setters and
 * getters. Output size starts at 640 by 640 with a bit rate of 1000 until setVideoParams replaces
 * them.
 */
package com.zalnera.editersdk;

import java.util.ArrayList;

public class MergeParams {
	

    public ArrayList<VideoSegmentInfo> videos;
    public ArrayList<SubtitleInfo>    subtitleInfos;
    public ArrayList<DubInfo>	      dubInfos;

    private AudioInfo         backgroundMusic;
    /**
     * Stored as given with no range check, and stays 0 until setBackgroundMusic is called.
     */
    private int               backgroundMusicVolume;
    private int               videoWidth                                                                       = 640;
    private int               videoHeight                                                                      = 640;
    private int               videoBps                                                                         = 1000;

    public String             filterFilesPath;

    public void setBackgroundMusic(AudioInfo bgm, int bgmVolumePercentage) {
        this.backgroundMusic = bgm;
        this.backgroundMusicVolume = bgmVolumePercentage;
    }

    /**
     * Replaces all three values together, so a caller changing only the bit rate must pass the
     * current width and height as well.
     */
    public void setVideoParams(int width, int height, int bps) {
        this.videoWidth = width;
        this.videoHeight = height;
        this.videoBps = bps;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoBps() {
        return videoBps;
    }

    public AudioInfo getBackgroundMusic() {
        return backgroundMusic;
    }

    public int getBackgroundMusicVolume() {
        return backgroundMusicVolume;
    }
}
