/*
 * Serializable bundle of what an edit works on: the video segments, an optional background audio
 * track with its volume, and the subtitle and dubbing managers. The shorter constructors chain to
 * the three-argument one with a null audio track and volume 50. The dubbing manager is created on
 * first access, so getDubManager never returns null, while getSubtitleManager returns null until
 * one is set.
 */
package com.zalnera.editeruisdk;

import com.zalnera.editersdk.AudioInfo;
import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.activity.dub.DubManagerModel;
import com.zalnera.editeruisdk.activity.subtitle.SubtitleManageModel;

import java.io.Serializable;
import java.util.ArrayList;

public class EditParam implements Serializable {
    private ArrayList<VideoSegmentInfo> segmentInfos;    //要编辑的视频文件列表
    private AudioInfo audioInfo;
    /**
     * Background audio volume, 50 when no value is given; no range check is applied on set.
     */
    private int audioVolume = 50;
    private SubtitleManageModel mSubtitleManager;   //字幕管理
    private DubManagerModel mDubManager;   //配音管理

    public EditParam(ArrayList<VideoSegmentInfo> _seginfo,  AudioInfo _auinfo,  int _auVol) {
        this.segmentInfos = _seginfo;
        this.audioInfo = _auinfo;
        this.audioVolume = _auVol;
    }

    public EditParam() {
       // No segments, no audio track and the default volume of 50.
       this(null,null, 50);
    }
    public EditParam(ArrayList<VideoSegmentInfo> _seginfo) {
       this(_seginfo, null, 50);
    }


    public ArrayList<VideoSegmentInfo> getSegmentInfos() {
        return segmentInfos;
    }

    public void setSegmentInfos(ArrayList<VideoSegmentInfo> segmentInfos) {
        this.segmentInfos = segmentInfos;
    }

    public AudioInfo getAudioInfo() {
        return audioInfo;
    }

    public void setAudioInfo(AudioInfo audioInfo) {
        this.audioInfo = audioInfo;
    }

    public int getAudioVolume() {
        return audioVolume;
    }

    public void setAudioVolume(int audioVolume) {
        this.audioVolume = audioVolume;
    }
    public SubtitleManageModel getSubtitleManager(){
        return mSubtitleManager;
    }
    public void setSubtitleManager(SubtitleManageModel subtitleManageModel){
        mSubtitleManager = subtitleManageModel;
    }

    public DubManagerModel getDubManager() {
        // Lazily creates an empty DubManagerModel, so callers always get a manager and changes
        // made to it are kept in this object.
        if(mDubManager ==null){
            mDubManager = new DubManagerModel();
        }
        return mDubManager;
    }

    public void setDubManager(DubManagerModel dubManager) {
        this.mDubManager = dubManager;
    }
}
