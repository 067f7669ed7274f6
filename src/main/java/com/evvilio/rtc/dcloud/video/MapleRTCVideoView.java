/*
 * Plain FrameLayout with the usual three constructors, used as MapleRTCComponent's host view and
 * passed to the manager for video setup and playback.
 */
package com.evvilio.rtc.dcloud.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapleRTCVideoView extends FrameLayout {

    public MapleRTCVideoView(Context context) {
        this(context, null);
    }

    public MapleRTCVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapleRTCVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


}
