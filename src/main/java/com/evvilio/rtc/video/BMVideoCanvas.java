package com.evvilio.rtc.video;

import android.view.SurfaceView;

/**
 * A render view with its render mode and the uid whose video it shows.
 */
public class BMVideoCanvas {
    public SurfaceView view;
    public int renderMode;
    public String uid;

    public BMVideoCanvas(SurfaceView view, int renderMode, String uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
