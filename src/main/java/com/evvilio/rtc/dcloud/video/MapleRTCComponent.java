/*
 * Defines a Weex view component that forwards script calls, with their JSON data and callbacks, to
 * the MapleRTCManager singleton. Its host view is a MapleRTCVideoView that fills its parent. The
 * uid property binds the view to a remote user, and the enableRemoteVideo property builds a remote
 * canvas object from that uid. Video setup, z-order, playback start and stop, and leaveChannel
 * also hand the manager this host view; the other calls pass only data and callback.
 */
package com.evvilio.rtc.dcloud.video;

import android.content.Context;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

public class MapleRTCComponent extends WXComponent<MapleRTCVideoView> {

    /**
     * Bound user ID, written only by the uid property. enableRemoteVideo reads it at the moment it
     * runs, so if Weex applies enableRemoteVideo before uid, the canvas carries a null userId.
     * getViewBindedUid reports the value as is.
     */
    private String userId;

    public MapleRTCComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    public MapleRTCVideoView initComponentHostView(Context context) {
        MapleRTCVideoView videoView = new MapleRTCVideoView(context);
        // MATCH_PARENT in both directions makes the host view fill the component's box.
        videoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        return videoView;
    }

    @WXComponentProp(name = "uid")
    public void setUid(String uid){
        this.userId = uid;
    }

    @WXComponentProp(name = "enableRemoteVideo")
    public void enableRemoteVideo(boolean enable){
        // Both branches send the same keys (enabled, userId, muted) to two manager calls, but in
        // opposite order. Enabling sets up the canvas on this view and then sends the unmuted
        // state; disabling sends the muted state first and then the disabled canvas. E.g.
        // enable=false with uid "u1" sends {enabled:false, userId:"u1", muted:true} to
        // muteRemoteVideoStream, then to setupRemoteVideo.
        if (enable){
            JSONObject remoteCanvas = new JSONObject();
            remoteCanvas.put("enabled",true);
            remoteCanvas.put("userId",userId);
            remoteCanvas.put("muted",false);
            // The null callback means these property-driven calls report nothing back to script.
            MapleRTCManager.getInstance().setupRemoteVideo(remoteCanvas,null,getHostView());
            MapleRTCManager.getInstance().muteRemoteVideoStream(remoteCanvas,null);
        }else {
            JSONObject remoteCanvas = new JSONObject();
            remoteCanvas.put("enabled",false);
            remoteCanvas.put("userId",userId);
            remoteCanvas.put("muted",true);
            MapleRTCManager.getInstance().muteRemoteVideoStream(remoteCanvas,null);
            MapleRTCManager.getInstance().setupRemoteVideo(remoteCanvas,null,getHostView());
        }
    }

    /**
     * 获取view已经绑定的uid
     */
    @JSMethod
    public void getViewBindedUid(JSCallback callback){
        // The reply has one key, userId, whose value is null until the uid property has been set.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId",userId);
        // Without a callback the lookup has no effect.
        if (callback!=null){

            callback.invoke(jsonObject);

        }
    }

    @JSMethod
    public void setupLocalVideo(JSONObject data,JSCallback callback){
        // Local preview targets this component's host view rather than a view the script names.
        MapleRTCManager.getInstance().setupLocalVideo(data,callback,getHostView());
    }

    @JSMethod
    public void setupRemoteVideo(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().setupRemoteVideo(data,callback,getHostView());
    }

    @JSMethod
    public void setZOrderOnTop(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().setZOrderOnTop(data,callback,getHostView());
    }

    @JSMethod(uiThread = true)
    public void switchCamera(JSCallback callback){
        // Camera switching and the torch go to the manager without the host view, so they do not
        // depend on which component calls them.
        MapleRTCManager.getInstance().switchCamera(callback);
    }

    @JSMethod(uiThread = true)
    public void setCameraTorchOn(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().setCameraTorchOn(data,callback);
    }

    @JSMethod
    public void startPreview(JSCallback callback){
        MapleRTCManager.getInstance().startPreview(callback);
    }

    @JSMethod
    public void stopPreview(JSCallback callback){
        MapleRTCManager.getInstance().stopPreview(callback);
    }

    @JSMethod
    public void muteLocalVideoStream(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().muteLocalVideoStream(data,callback);
    }

    @JSMethod
    public void muteRemoteVideoStream(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().muteRemoteVideoStream(data,callback);
    }

    @JSMethod
    public void muteRemoteVideoStream2(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().muteRemoteVideoStream2(data,callback);
    }

    @JSMethod
    public void enableBeautify(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().enableBeautify(data,callback);
    }

    @JSMethod
    public void setBeautifyLevel(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().setBeautifyLevel(data,callback);
    }

    @JSMethod
    public void enableFrontOutputMirror(JSONObject data,JSCallback callback){
        MapleRTCManager.getInstance().enableFrontOutputMirror(data,callback);
    }

    @JSMethod(uiThread = true)
    public void startPlayMedia(JSONObject data,JSCallback callback){
        // Passes this host view; MapleRTCModule.startPlayMedia sends null in its place.
        MapleRTCManager.getInstance().startPlayMedia(data,callback,getHostView());
    }

    @JSMethod(uiThread = true)
    public void stopPlayMedia(JSCallback callback){
        MapleRTCManager.getInstance().stopPlayMedia(callback,getHostView());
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
    public void leaveChannel(JSCallback callback){
        // Leaving through the component also passes its host view, whereas
        // MapleRTCModule.leaveChannel passes null.
        MapleRTCManager.getInstance().leaveChannel(callback,getHostView());
    }


    /**
     * These lifecycle hooks only call the WXComponent versions; no engine call is made on resume,
     * pause or destroy.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();

    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }

}
