package com.zalnera.ppysdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The camera preview surface of the record screens (lsq_cameraView); the camera engine draws
 * into it.
 */
public class PPYLiveView extends SurfaceView {
    public PPYLiveView(Context context) {
        super(context);
    }

    public PPYLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
