// Stand-in for the camera/beauty engine's frame output callback.
package com.zalnera.magicsdk;

public interface PPMagicOutputListener {
    /** An RGBA frame, 4 bytes per pixel. */
    void onFrameAvailable(byte[] data, int width, int height);
}
