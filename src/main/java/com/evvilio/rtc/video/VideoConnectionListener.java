package com.evvilio.rtc.video;

/**
 * State of the video engine, reported to whoever created it.
 */
public interface VideoConnectionListener {
    void onInitSuccess();

    void onConnectionError(String description);

    void onConnectionClosed();
}
