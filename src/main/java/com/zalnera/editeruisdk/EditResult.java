/*
 * Serializable holder for the output of an edit: the path of the video and of its thumbnail. The
 * one-argument constructor sets only the video path, so the thumbnail path stays null until
 * setThumbs_path is called.
 */
package com.zalnera.editeruisdk;

import java.io.Serializable;

public class EditResult implements Serializable {

    public static final String PARAM_NAME = "RecordResult";

    private String video_path;
    private String thumbs_path;


    public EditResult(String _videopath){
        this.video_path = _videopath;
    }
    public EditResult() {
    }

    public String getVideo_path() {
        return video_path;
    }
    public void setVideo_path(String video_path) {
        this.video_path = video_path;
    }
    public String getThumbs_path() {
        return thumbs_path;
    }
    public void setThumbs_path(String thumbs_path) {
        this.thumbs_path = thumbs_path;
    }
}
