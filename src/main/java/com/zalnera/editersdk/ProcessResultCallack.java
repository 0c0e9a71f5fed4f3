package com.zalnera.editersdk;

public interface ProcessResultCallack {
    /**
     * errcode 0 with the output path as data, or -1.
     */
    void result(int errcode, String data);

    /**
     * Percent done, 0 to 100.
     */
    void progress(int progress);
}
