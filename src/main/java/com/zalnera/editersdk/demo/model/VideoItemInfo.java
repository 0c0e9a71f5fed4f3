package com.zalnera.editersdk.demo.model;

/**
 * One video of the cloud list, as PPYRestApi.get_video_list builds it.
 */
public class VideoItemInfo {
    private String id;
    private String title;
    /**
     * Cover image URL, or "" when the server has none.
     */
    private String imageurl;
    /**
     * Creation time already formatted as "yyyy-MM-dd kk:mm".
     */
    private String create_time_text;
    /**
     * Key for PPYRestApi.get_play_url.
     */
    private String channelwebid;

    public VideoItemInfo(String id, String title, String imageurl, String create_time_text, String channelwebid) {
        this.id = id;
        this.title = title;
        this.imageurl = imageurl;
        this.create_time_text = create_time_text;
        this.channelwebid = channelwebid;
    }

    public String getImageurl() {
        return imageurl;
    }

    public String getCreate_time_text() {
        return create_time_text;
    }

    public String getChannelwebid() {
        return channelwebid;
    }
}
