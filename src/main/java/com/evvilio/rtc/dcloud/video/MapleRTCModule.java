/*
 * Defines a Weex module with no view of its own that forwards script calls, with their JSON data
 * and callbacks, to the MapleRTCManager singleton. It covers initialisation, profiles, layout,
 * parameters, joining and leaving, audio and video controls, preview, media playback and event
 * listeners, and checkPermission opens RTCActivity. Where the manager takes a view, as in
 * startPlayMedia, stopPlayMedia and leaveChannel, the module passes null, while MapleRTCComponent
 * passes its host view.
 */
package com.evvilio.rtc.dcloud.video;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

/**
 * As a DestroyableModule, it has its destroy() below called by Weex when the owning instance is
 * torn down.
 */
public class MapleRTCModule extends WXSDKEngine.DestroyableModule {

    @JSMethod(uiThread = true)
    public void initialize(JSONObject data, JSCallback callback){
        // Data and callback pass through unchanged; the manager decides which keys to read.
        MapleRTCManager.getInstance().initialize(data,callback);
    }

    @JSMethod(uiThread = true)
    public void checkPermission(){
        // Starts RTCActivity to request runtime permissions. The instance context is cast to
        // Activity, so it must be one. No callback is taken, so the script is not told whether
        // permissions were granted.
        Intent intent = new Intent(mWXSDKInstance.getContext(),RTCActivity.class);
        ((Activity)mWXSDKInstance.getContext()).startActivity(intent);

    }

    /**
     * Profile and layout setters carry their values inside the data object, and the manager reads
     * the keys.
     */
    @JSMethod(uiThread = true)
    public void setChannelProfile(JSONObject data, JSCallback callback){
        MapleRTCManager.getInstance().setChannelProfile(data,callback);
    }

    @JSMethod(uiThread = true)
    public void setVideoConferenceProfile(JSONObject data, JSCallback callback){
        MapleRTCManager.getInstance().setVideoConferenceProfile(data,callback);
    }

    @JSMethod(uiThread = true)
    public void setAudioConferenceProfile(JSONObject data, JSCallback callback){
        MapleRTCManager.getInstance().setAudioConferenceProfile(data,callback);
    }

    @JSMethod(uiThread = true)
    public void setVideoLayout(JSONObject data, JSCallback callback){
        MapleRTCManager.getInstance().setVideoLayout(data,callback);
    }

    @JSMethod(uiThread = true)
    public void setMediaProfile(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().setMediaProfile(data,callback);
    }

    @JSMethod(uiThread = true)
    public void joinChannel(JSONObject data,JSCallback callback){
        // Join arguments travel in data, and the outcome reaches script through the callback.
        MapleRTCManager.getInstance().joinChannel(data,callback);
    }

    @JSMethod(uiThread = true)
    public void setParameter(JSONObject data){
        // No callback is taken, so the script gets no result from setting a parameter.
        MapleRTCManager.getInstance().setParameter(data);
    }

    @JSMethod(uiThread = true)
    public void leaveChannel(JSCallback callback){
        // Passes null as the view; MapleRTCComponent.leaveChannel passes its host view instead.
        MapleRTCManager.getInstance().leaveChannel(callback,null);
    }
    @JSMethod(uiThread = true)
    public void setJoinChannelUserId(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().setJoinChannelUserId(data,callback);
    }

    @JSMethod(uiThread = true)
    public void getSdkVersion(JSONObject data,JSCallback callback){
        // Takes a data object, though BMediaKit.getSdkVersion itself needs no arguments and no
        // instance.
        MapleRTCManager.getInstance().getSdkVersion(data,callback);
    }

    @JSMethod(uiThread = true)
    public void adjustPlaybackSignalVolume(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().adjustPlaybackSignalVolume(data,callback);
    }

    @JSMethod(uiThread = true)
    public void adjustRecordingSignalVolume(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().adjustRecordingSignalVolume(data,callback);
    }

    @JSMethod(uiThread = true)
    public void muteRemoteAudioStream(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().muteRemoteAudioStream(data,callback);
    }

    @JSMethod(uiThread = true)
    public void muteLocalAudioStream(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().muteLocalAudioStream(data,callback);
    }

    @JSMethod(uiThread = true)
    public void setEnableSpeakerphone(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().setEnableSpeakerphone(data,callback);
    }

    @JSMethod(uiThread = true)
    public void enableAudioVolumeIndication(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().enableAudioVolumeIndication(data,callback);
    }

    @JSMethod(uiThread = true)
    public void startPreview(JSCallback callback){
        // Makes the same manager call as MapleRTCComponent.startPreview, so script can start
        // preview from either entry point.
        MapleRTCManager.getInstance().startPreview(callback);
    }

    @JSMethod(uiThread = true)
    public void stopPreview(JSCallback callback){
        MapleRTCManager.getInstance().stopPreview(callback);
    }

    @JSMethod(uiThread = true)
    public void muteLocalVideoStream(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().muteLocalVideoStream(data,callback);
    }

    @JSMethod(uiThread = true)
    public void switchCamera(JSCallback callback){
        MapleRTCManager.getInstance().switchCamera(callback);
    }

    @JSMethod(uiThread = true)
    public void setCameraTorchOn(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().setCameraTorchOn(data,callback);
    }

    @JSMethod(uiThread = true)
    public void enableBeautify(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().enableBeautify(data,callback);
    }

    @JSMethod(uiThread = true)
    public void setBeautifyLevel(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().setBeautifyLevel(data,callback);
    }

    @JSMethod(uiThread = true)
    public void enableFrontOutputMirror(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().enableFrontOutputMirror(data,callback);
    }

    @JSMethod(uiThread = true)
    public void startPlayMedia(JSONObject data,JSCallback callback){
        // With no component to render into, the module passes a null view, unlike
        // MapleRTCComponent.startPlayMedia.
        MapleRTCManager.getInstance().startPlayMedia(data,callback,null);
    }

    @JSMethod(uiThread = true)
    public void stopPlayMedia(JSCallback callback){
        MapleRTCManager.getInstance().stopPlayMedia(callback,null);
    }

    @JSMethod(uiThread = true)
    public void mutePlayMedia(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().mutePlayMedia(data,callback);
    }

    @JSMethod(uiThread = true)
    public void pausePlayMedia(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().pausePlayMedia(data,callback);
    }

    @JSMethod(uiThread = true)
    public void adjustPlayMediaVolume(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().adjustPlayMediaVolume(data,callback);
    }

    @JSMethod(uiThread = true)
    public void setPlayMediaPosition(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().setPlayMediaPosition(data,callback);
    }

    @JSMethod(uiThread = true)
    public void getPlayMediaTotalDuration(JSCallback callback){
        MapleRTCManager.getInstance().getPlayMediaTotalDuration(callback);
    }

    @JSMethod(uiThread = true)
    public void getPlayMediaCurrentPosition(JSCallback callback){
        MapleRTCManager.getInstance().getPlayMediaCurrentPosition(callback);
    }

    @JSMethod(uiThread = true)
    public void addEventListen(JSONObject data,JSCallback callback){
        // Script sees this as addEventListen, because Weex exposes the Java method name. Renaming
        // it, or removeEventListen or removeAllEventListens, breaks existing script calls, even
        // though the manager methods are spelt differently.
        MapleRTCManager.getInstance().addEventListener(data,callback);
    }
    @JSMethod(uiThread = true)
    public void removeEventListen(JSONObject data){
        // Takes only data, so removal is not confirmed to script.
        MapleRTCManager.getInstance().removeEventListener(data);
    }

    @JSMethod(uiThread = true)
    public void removeAllEventListens(){
        MapleRTCManager.getInstance().removeAllEventListeners();
    }

    /**
     * Left empty, so destroying the module releases nothing held by the MapleRTCManager singleton.
     */
    @Override
    public void destroy() {

    }

}
