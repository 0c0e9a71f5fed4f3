package com.zalnera.editersdk;

import java.util.ArrayList;

public interface ThumbResultCallack {
    /**
     * errcode 0 with every thumbnail path, or -1 when the video could not be read.
     */
    void result(int errcode, ArrayList<String> thumbs);

    /**
     * The paths made so far.
     */
    void progress(ArrayList<String> thumbs);
}
