package com.zalnera.ppysdk;

/**
 * Stream state reports from PPYStreamerImpl: 10 camera resumed, 11 connecting, 12 connected,
 * 13 streaming, 14 end, 15 stopped after an error, 20-26/29/30 errors (info is the error name),
 * 27/28 info, 32 recording time (info is an Integer in 100 ms units). info is null otherwise.
 */
public interface PPYStatusListener {
    void onStateChanged(int state, Object info);
}
