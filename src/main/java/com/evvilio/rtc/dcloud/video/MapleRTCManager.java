/*
 * Bridges a JavaScript module layer to a BMediaKit real-time audio and video engine. Most public
 * methods read their arguments from a fastjson JSONObject, turn string options into integer codes,
 * call the engine if one exists, and answer through a JSCallback whose payload is {status: res ==
 * 1}. Video methods create engine render SurfaceViews, add them to a FrameLayout supplied by the
 * caller, and track them by user id so they can be replaced, reordered or removed when the channel
 * is left. Engine events reach an IBMediaEventHandler, which packs them into JSONObjects and sends
 * them to listeners registered by name. The expected order is init(context), then
 * initialize(appId), before any other call, since initialize also builds the listener and view
 * maps.
 */
package com.evvilio.rtc.dcloud.video;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.evvilio.rtc.BMediaKit;
import com.evvilio.rtc.IBMediaEventHandler;
import com.evvilio.rtc.video.BMVideoCanvas;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance per process, reached through getInstance; the engine, context, user id, views and
 * maps are shared mutable state across every call into it.
 */
public class MapleRTCManager {

    private static final String MODULE_NAME = "mapleRTC";
    /**
     * String codes for setChannelProfile, which maps voiceOnly to 0, voiceAndVideo to 1 and
     * liveLook to 2.
     */
    public static final String CHANNEL_PROFILE_VOICE_ONLY = "voiceOnly";
    public static final String CHANNEL_PROFILE_VOICE_VIDEO = "voiceAndVideo";
    public static final String CHANNEL_PROFILE_LIVE_LOOK = "liveLook";
    /**
     * String codes for setMediaProfile's audio part, mapped in order to 1 through 4.
     */
    public static final String AUDIO_PROFILE_VOICE_STANDARD = "voiceStandard";
    public static final String AUDIO_PROFILE_VOICE_HIGH_QUALITY = "voiceHighQuality";
    public static final String AUDIO_PROFILE_MUSIC_STANDARD = "musicStandard";
    public static final String AUDIO_PROFILE_MUSIC_HIGH_QUALITY = "musicHighQuality";
    /**
     * String codes for setMediaProfile's video part, mapped to 20, 30 and 40.
     */
    public static final String VIDEO_PROFILE_240P = "240P";
    public static final String VIDEO_PROFILE_360P = "360P";
    public static final String VIDEO_PROFILE_480P = "480P";
    /**
     * Used by both setVideoConferenceProfile and setAudioConferenceProfile, with normal mapped to
     * 1, sfu to 2 and mcu to 3.
     */
    public static final String VIDEO_CONFERENCE_PROFILE_SFU = "sfu";
    public static final String VIDEO_CONFERENCE_PROFILE_MCU = "mcu";
    public static final String VIDEO_CONFERENCE_PROFILE_NORMAL = "normal";

    /**
     * Key read from initialize's input to get the application id.
     */
    private static final String APPID = "appId";

    /**
     * Set by setJoinChannelUserId and joinChannel; it is the user id on the local and media
     * canvases and the mSurfaceViewMap key for the local view, so it should be set before
     * setupLocalVideo or startPlayMedia.
     */
    private String ownUid;
    /**
     * Starts empty so getBMediaKit creates no engine until initialize has stored a non-empty id.
     */
    private String appId = "";

    /**
     * Stays null until a non-empty app id is given; almost every method checks it and then does
     * nothing, often without invoking the callback.
     */
    private BMediaKit mBMEngine;
    /**
     * Passed to BMediaKit.create, so init must run before initialize or getBMediaKit.
     */
    private Context mContext = null;
    // 本地视频预览容器
    private SurfaceView localSurfaceView;
    //mediaPlayer视频播放容器
    private SurfaceView mediaSurfaceView;
    /**
     * 接收外界listener事件
     */
    private Map<String, List<JSCallback>> mEventMap;

    /**
     * 远程视频渲染容器
     */
    private Map<String, SurfaceView> mRemoteSurfaceViewMap;
    /**所有渲染视图
     */
    private Map<String, SurfaceView> mSurfaceViewMap;

    private static MapleRTCManager instance = null;

    /**
     * Double-checked creation: the outer check skips the lock once the instance exists, and the
     * inner check stops a thread that waited on the lock from building a second instance.
     */
    public static MapleRTCManager getInstance() {
        if (instance == null) {
            synchronized (MapleRTCManager.class) {
                if (instance == null) {
                    instance = new MapleRTCManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化appContext
     *
     * @param context 应用上下文
     */
    public void init(Context context) {
        // Only stores the context; the engine is not created until an app id arrives through
        // initialize.
        mContext = context;
    }

    /**
     * Lazily creates the engine from the stored appId and handler; returns null while no engine
     * exists and appId is null or empty.
     */
    public BMediaKit getBMediaKit() {
        if (mBMEngine == null) {
            if (appId != null && appId.length() > 0) {
                mBMEngine = BMediaKit.create(mContext, appId, mRtcEventHandler);
            }
        }
        return mBMEngine;
    }
    //初始化
    public void initialize(JSONObject input, JSCallback callback) {
        // Each call replaces all three maps with empty ones, dropping registered listeners and
        // view records; views already added to a layout are not removed here.
        mEventMap = new HashMap<String, List<JSCallback>>();
        mRemoteSurfaceViewMap = new HashMap<String, SurfaceView>();
        mSurfaceViewMap = new HashMap<String, SurfaceView>();
        // fastjson's getString gives null for a missing key, which the length check below treats
        // like an empty id.
        appId = input.getString(APPID);
        if (appId != null && appId.length() > 0) {
            // A repeated call with an id builds a new engine and replaces the reference to the
            // previous one.
            mBMEngine = BMediaKit.create(mContext, appId, mRtcEventHandler);
        }
        // The callback is invoked only when an engine exists, always with status true; with no
        // engine the caller never hears back.
        if (mBMEngine != null) {
            sendCallback(callback, 1,true);
        }
    }
    //设置频道模式
    public void setChannelProfile(JSONObject input, JSCallback callback) {
        String profileStr = input.getString("profile");
        int profile;
        int ret = 0;
        // An unrecognised profile string reports status false (ret is still 0) without calling the
        // engine.
        if (profileStr.equals(CHANNEL_PROFILE_VOICE_ONLY)) {
            profile = 0;
        } else if (profileStr.equals(CHANNEL_PROFILE_VOICE_VIDEO)) {
            profile = 1;
        } else if (profileStr.equals(CHANNEL_PROFILE_LIVE_LOOK)) {
            profile = 2;
        } else {
            sendCallback(callback, ret,true);
            return;
        }
        // With no engine ret stays 0, so the caller gets status false.
        if (mBMEngine != null) {
            ret = mBMEngine.setChannelProfile(profile);
        }
        sendCallback(callback, ret,true);
    }
    public void setVideoConferenceProfile(JSONObject input, JSCallback callback) {
        String profileStr = input.getString("profile");
        int profile;
        int ret = 0;
        // For example "sfu" becomes 2 and is passed to the engine; any other string reports status
        // false.
        if (profileStr.equals(VIDEO_CONFERENCE_PROFILE_NORMAL)) {
            profile = 1;
        } else if (profileStr.equals(VIDEO_CONFERENCE_PROFILE_SFU)) {
            profile = 2;
        } else if (profileStr.equals(VIDEO_CONFERENCE_PROFILE_MCU)) {
            profile = 3;
        } else {
            sendCallback(callback, ret,true);
            return;
        }
        if (mBMEngine != null) {
            ret = mBMEngine.setVideoConferenceProfile(profile);
        }
        sendCallback(callback, ret,true);
    }
    public void setAudioConferenceProfile(JSONObject input, JSCallback callback) {
        String profileStr = input.getString("profile");
        int profile;
        int ret = 0;
        // Uses the same three strings and codes as setVideoConferenceProfile, but hands the code
        // to the engine's audio conference setter.
        if (profileStr.equals(VIDEO_CONFERENCE_PROFILE_NORMAL)) {
            profile = 1;
        } else if (profileStr.equals(VIDEO_CONFERENCE_PROFILE_SFU)) {
            profile = 2;
        } else if (profileStr.equals(VIDEO_CONFERENCE_PROFILE_MCU)) {
            profile = 3;
        } else {
            sendCallback(callback, ret,true);
            return;
        }
        if (mBMEngine != null) {
            ret = mBMEngine.setAudioConferenceProfile(profile);
        }
        sendCallback(callback, ret,true);
    }
    /** 设置视频布局
     *
     */
    public void setVideoLayout(JSONObject input, JSCallback callback) {
        // getIntValue yields 0 for a missing key, which falls outside 1 to 6 and reports status
        // false.
        int value = input.getIntValue("value");
        int ret = 0;
        // Only layouts 1 to 6 reach the engine; for example 7 sends status false without an engine
        // call.
        if (value >= 1 && value <= 6) {
            if (mBMEngine != null) {
                ret = mBMEngine.setVideoLayout(value);
            }
            sendCallback(callback, ret,true);
        } else {
            sendCallback(callback, ret,true);
        }
    }
    /**
     * 设置音视频码率
     */
    public void setMediaProfile(JSONObject input, JSCallback callback) {
        String audioProfileStr = input.getString("audioProfile");
        String videoProfileStr = input.getString("videoProfile");

        // -1 marks an unmatched string; the early return needs both to be -1, so if only one
        // matches the other is passed as -1, e.g. "voiceHighQuality" with an unknown video string
        // calls setMediaProfile(2, -1).
        int audioProfile = -1;
        int videoProfile = -1;
        int ret = 0;
        if (audioProfileStr.equals(AUDIO_PROFILE_VOICE_STANDARD)) {
            audioProfile = 1;
        } else if (audioProfileStr.equals(AUDIO_PROFILE_VOICE_HIGH_QUALITY)) {
            audioProfile = 2;
        } else if (audioProfileStr.equals(AUDIO_PROFILE_MUSIC_STANDARD)) {
            audioProfile = 3;
        } else if (audioProfileStr.equals(AUDIO_PROFILE_MUSIC_HIGH_QUALITY)) {
            audioProfile = 4;
        }
        // Video strings map to 240P=20, 360P=30, 480P=40.
        if (videoProfileStr.equals(VIDEO_PROFILE_240P)) {
            videoProfile = 20;
        } else if (videoProfileStr.equals(VIDEO_PROFILE_360P)) {
            videoProfile = 30;
        } else if (videoProfileStr.equals(VIDEO_PROFILE_480P)) {
            videoProfile = 40;
        }

        if (audioProfile == -1 && videoProfile == -1) {
            sendCallback(callback, ret,true);
            return;
        }
        if (mBMEngine != null) {
            ret = mBMEngine.setMediaProfile(audioProfile, videoProfile);
        }
        sendCallback(callback, ret,true);
    }
    /** 设置参数
     *
     */
    public void setParameter(JSONObject input) {
        // No callback here: a missing or empty key or value is ignored silently, and the engine's
        // return value is discarded.
        String key = input.getString("key");
        String value = input.getString("value");
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        if (mBMEngine != null) {
            mBMEngine.setParameter(key, value);
        }
    }
    //定义加入频道的ID
    public void setJoinChannelUserId(JSONObject input, JSCallback callback) {
        // ownUid is overwritten before the empty check, so an empty id is still stored even though
        // no engine call or callback follows.
        ownUid = input.getString("userId");
        if (TextUtils.isEmpty(ownUid)) {
            return;
        }
        if (mBMEngine != null) {
            int ret = mBMEngine.setJoinChannelUserId(ownUid);
            sendCallback(callback, ret,true);
        }
    }
    /** 加入频道
     *
     * @param input 频道ID、用户ID、是否开启麦克风
     * @param callback JSCallback
     */
    public void joinChannel(JSONObject input, JSCallback callback) {
        String channelId = input.getString("channelId");
        // Also overwrites ownUid, which later local-video and media canvases use as their user id.
        ownUid = input.getString("userId");
        // The mic defaults to on only when the key is absent; a present key decides it.
        boolean enableMic = true;
        if (input.containsKey("enableMic")) {
            enableMic = input.getBoolean("enableMic");
        }
        int ret = 0;
        // An empty or missing channel or user id sends status false without calling the engine.
        if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(ownUid)) {
            sendCallback(callback, ret,true);
            return;
        }
        if (mBMEngine != null) {
            ret = mBMEngine.joinChannel(channelId, ownUid, enableMic);
        }
        sendCallback(callback, ret,true);
    }
    /** 离开频道
     */
    public void leaveChannel(JSCallback callback, FrameLayout frameLayout) {
        // Nothing happens and no callback is sent when there is no engine; the engine leaves
        // first, then the views are removed from the layout.
        if (mBMEngine != null) {
            int ret = mBMEngine.leaveChannel();
            //关闭预览页面
            if(frameLayout != null){
                cleanSurfaceViews(frameLayout);
            }
            sendCallback(callback, ret, true);
        }
    }
    /**
     * 获取sdk版本信息
     */
    public void getSdkVersion(JSONObject input, JSCallback callback) {
        // The version comes from a static call, but is only sent when an engine exists, as
        // {version: n} instead of a status.
        if (mBMEngine != null) {
            int version = BMediaKit.getSdkVersion();
            sendVersionCallback(callback, version,true);
        }
    }
    /**
     * 调节播放时的音量
     */
    public void adjustPlaybackSignalVolume(JSONObject input, JSCallback callback) {
        // A missing volume becomes 0 and is passed to the engine unchecked.
        int volume = input.getIntValue("volume");
        if (mBMEngine != null) {
            int ret = mBMEngine.adjustPlaybackSignalVolume(volume);
            sendCallback(callback, ret,true);
        }
    }
    /** 录音的音量
     *
     */
    public void adjustRecordingSignalVolume(JSONObject input, JSCallback callback) {
        int volume = input.getIntValue("volume");
        if (mBMEngine != null) {
            int ret = mBMEngine.adjustRecordingSignalVolume(volume);
            sendCallback(callback, ret,true);
        }
    }
    /** 屏蔽其他人的声音
     *
     */
    public void muteRemoteAudioStream(JSONObject input, JSCallback callback) {
        String userId = input.getString("userId");
        // getBooleanValue gives false for a missing key, so a request without "muted" unmutes that
        // user.
        boolean muted = input.getBooleanValue("muted");
        if (mBMEngine != null) {
            int ret = mBMEngine.muteRemoteAudioStream(userId, muted);
            sendCallback(callback, ret,true);
        }
    }

    /** 屏蔽自己的声音
     *
     */
    public void muteLocalAudioStream(JSONObject input, JSCallback callback) {
        // A missing "muted" reads as false and unmutes the local audio.
        boolean muted = input.getBooleanValue("muted");
        if (mBMEngine != null) {
            int ret = mBMEngine.muteLocalAudioStream(muted);
            sendCallback(callback, ret,true);
        }
    }
    /**
     * 播放器是扬声器还是耳机
     */
    public void setEnableSpeakerphone(JSONObject input, JSCallback callback) {
        // A missing "enabled" reads as false.
        boolean enabled = input.getBooleanValue("enabled");
        if (mBMEngine != null) {
            int ret = mBMEngine.setEnableSpeakerphone(enabled);
            sendCallback(callback, ret,true);
        }
    }
    /**
     * 音量提示
     */
    public void enableAudioVolumeIndication(JSONObject input, JSCallback callback) {
        // A missing interval becomes 0 and is passed on unchanged.
        int interval = input.getIntValue("interval");
        if (mBMEngine != null) {
            int ret = mBMEngine.enableAudioVolumeIndication(interval);
            sendCallback(callback, ret,true);
        }
    }
    /**
     * Removes the local, media and each remote view from the given layout, drops the view
     * references and clears both maps; it does not reset engine canvases itself.
     */
    private void cleanSurfaceViews(FrameLayout framelayout) {
        if (localSurfaceView != null) {
            framelayout.removeView(localSurfaceView);
            localSurfaceView = null;
        }
        if(mediaSurfaceView != null){
            framelayout.removeView(mediaSurfaceView);
            mediaSurfaceView = null;
        }
        // The entries are only read inside the loop and the map is cleared afterwards, so the map
        // is never changed while it is being iterated.
        Set<Map.Entry<String, SurfaceView>> remoteViews= mRemoteSurfaceViewMap.entrySet();
        for (Map.Entry<String,SurfaceView> remoteView : remoteViews) {
            SurfaceView surfaceView = remoteView.getValue();
            if(surfaceView != null){
                framelayout.removeView(surfaceView);
            }
        }
        mRemoteSurfaceViewMap.clear();
        // Also drops the local view's entry, which lives only in this map.
        mSurfaceViewMap.clear();
    }
    /**
     * 打开关闭视频流
     */
    public void setupLocalVideo(JSONObject input, JSCallback callback, FrameLayout framelayout) {
        // Without an engine there is neither view work nor a callback.
        if (mBMEngine == null) {
            return;
        }
        boolean enabled = input.getBooleanValue("enabled");
        // A missing "enabled" reads as false and takes the disable branch.
        if (enabled) {
            // Each enable replaces the local view with a new full-size render view.
            // setZOrderMediaOverlay puts it above other media surfaces in the window, and the
            // translucent format lets it blend over them.
            if (localSurfaceView != null) {
                framelayout.removeView(localSurfaceView);
            }
            localSurfaceView = mBMEngine.createRenderView();
            localSurfaceView.setZOrderMediaOverlay(true);
            localSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            framelayout.addView(localSurfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Every canvas in this class passes the same value 1 as its second argument.
            int ret = mBMEngine.setupLocalVideo(new BMVideoCanvas(localSurfaceView, 1, ownUid));
            // Recorded under ownUid so setZOrderOnTop can find the local view.
            mSurfaceViewMap.put(ownUid,localSurfaceView);
            sendCallback(callback, ret,true);
        } else {
            // Disabling only acts when a local view exists; otherwise no callback is sent. The
            // null-view canvas detaches the engine from the removed view.
            if (localSurfaceView != null) {
                framelayout.removeView(localSurfaceView);
                int ret = mBMEngine.setupLocalVideo(new BMVideoCanvas(null, 1, ownUid));
                mSurfaceViewMap.remove(ownUid);
                localSurfaceView = null;
                sendCallback(callback, ret,true);
            }
        }
    }

    /**
     * 设置其他参与人打开关闭视频流
     */

    public void setupRemoteVideo(JSONObject input, JSCallback callback, FrameLayout framelayout) {
        // Without an engine nothing happens and no callback is sent.
        if (mBMEngine == null) {
            return;
        }
        boolean enabled = input.getBooleanValue("enabled");
        String userId = input.getString("userId");
        // A null userId with enabled true falls to the else branch, where no view is ever stored
        // under null, so nothing happens and no callback is sent.
        if (enabled && userId != null) {
            // An existing view for this user is detached from the engine and layout first, so each
            // remote user has at most one tracked view.
            SurfaceView oldView = mRemoteSurfaceViewMap.get(userId);
            if (oldView != null) {
                framelayout.removeView(oldView);
                mBMEngine.setupRemoteVideo(new BMVideoCanvas(null, 1, userId));
                mRemoteSurfaceViewMap.remove(userId);
                mSurfaceViewMap.remove(userId);
            }
            SurfaceView surfaceView = mBMEngine.createRenderView();
            surfaceView.setZOrderMediaOverlay(true);
            surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

            // Added as the layout's last child, after any local or earlier remote views.
            framelayout.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            int ret = mBMEngine.setupRemoteVideo(new BMVideoCanvas(surfaceView, 1, userId));
            // Stored in both maps: the remote map drives cleanup on leave, the all-views map
            // drives setZOrderOnTop.
            mRemoteSurfaceViewMap.put(userId, surfaceView);
            mSurfaceViewMap.put(userId, surfaceView);
            sendCallback(callback, ret,true);
        } else {
            // The disable path only reports back when a view was found for this user.
            SurfaceView surface = mRemoteSurfaceViewMap.get(userId);
            if (surface != null) {
                framelayout.removeView(surface);
                int ret = mBMEngine.setupRemoteVideo(new BMVideoCanvas(null, 1, userId));
                mRemoteSurfaceViewMap.remove(userId);
                mSurfaceViewMap.remove(userId);
                sendCallback(callback, ret,true);
            }
        }
    }

    /**
     * 在最上层或者底部
     */
    public void setZOrderOnTop(JSONObject input, JSCallback callback, FrameLayout framelayout) {
        // Looks up any tracked view, local or remote, by "uid"; no engine is needed here, and an
        // unknown uid sends no callback.
        String uid = input.getString("uid");
        SurfaceView surfaceView = mSurfaceViewMap.get(uid);
        boolean enabled = input.getBooleanValue("enabled");
        if (surfaceView != null) {
            // The view is taken out before its ordering flags change and added back after, so its
            // surface is attached again with the new ordering and it becomes the last child.
            framelayout.removeView(surfaceView);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            surfaceView.setZOrderOnTop(enabled);
            surfaceView.setZOrderMediaOverlay(enabled);
            framelayout.addView(surfaceView, rl);
            // Status is a literal 1, so a found view always reports true.
            sendCallback(callback, 1,true);
        }
    }
    /**
     * 预览
     */
    public void startPreview(JSCallback callback) {
        // Only the engine's result is relayed; no view is created here.
        if (mBMEngine != null) {
            int ret = mBMEngine.startPreview();
            sendCallback(callback, ret,true);
        }
    }
    /**
     * 取消预览
     */
    public void stopPreview(JSCallback callback) {
        if (mBMEngine != null) {
            int ret = mBMEngine.stopPreview();
            sendCallback(callback, ret,true);
        }
    }
    /**
     * 屏蔽本地相机画面
     */
    public void muteLocalVideoStream(JSONObject input, JSCallback callback) {
        boolean muted = input.getBooleanValue("muted");
        if (mBMEngine != null) {
            int ret = mBMEngine.muteLocalVideoStream(muted);
            sendCallback(callback, ret,true);
        }
    }
    /**
     * 切换摄像头
     */
    public void switchCamera(JSCallback callback) {
        if (mBMEngine != null) {
            // No input is read; the engine chooses which camera to switch to.
            int ret = mBMEngine.switchCamera();
            sendCallback(callback, ret,true);
        }
    }
    /**
     * 闪光灯
     */
    public void setCameraTorchOn(JSONObject input, JSCallback callback) {
        boolean enabled = input.getBooleanValue("enabled");
        if (mBMEngine != null) {
            // A missing "enabled" reads as false.
            int ret = mBMEngine.enableCameraTorchOn(enabled);
            sendCallback(callback, ret,true);
        }
    }
    /**
     * 屏蔽其他人相机画面
     * 不接受其他指定用户的视频流
     */
    public void muteRemoteVideoStream(JSONObject input, JSCallback callback){
        String userId = input.getString("userId");
        boolean muted = input.getBooleanValue("muted");
        if (mBMEngine != null) {
            // The engine call takes muted before userId, the reverse of muteRemoteAudioStream's
            // argument order.
            int ret = mBMEngine.muteRemoteVideoStream(muted,userId);
            sendCallback(callback, ret,true);
        }
    }
    public void muteRemoteVideoStream2(JSONObject input, JSCallback callback){
        String userId = input.getString("userId");
        boolean muted = input.getBooleanValue("muted");
        if (mBMEngine != null) {
            // Same inputs and argument order as muteRemoteVideoStream, passed to the engine's
            // second variant.
            int ret = mBMEngine.muteRemoteVideoStream2(muted,userId);
            sendCallback(callback, ret,true);
        }
    }
    /**
     * 视频美颜
     */
    public void enableBeautify(JSONObject input, JSCallback callback){
        boolean enabled = input.getBooleanValue("enabled");
        if (mBMEngine != null) {
            int ret = mBMEngine.enableBeautify(enabled);
            sendCallback(callback, ret,true);
        }
    }
    public void setBeautifyLevel(JSONObject input, JSCallback callback){
        // A missing level becomes 0.0; the double is narrowed to float, so 0.5 stays 0.5.
        double level = input.getDoubleValue("level");
        if (mBMEngine != null) {
            int ret = mBMEngine.setBeautifyLevel((float)level);
            sendCallback(callback, ret,true);
        }
    }
    /**
     * 镜像视频预览
     */
    public void enableFrontOutputMirror(JSONObject input, JSCallback callback){
        boolean enabled = input.getBooleanValue("enabled");
        if (mBMEngine != null) {
            int ret = mBMEngine.enableFrontOutputMirror(enabled);
            sendCallback(callback, ret,true);
        }
    }

    public void startPlayMedia(JSONObject input, JSCallback callback, FrameLayout framelayout){
        // Path, type and cycle are read before the engine check; a missing type or cycle becomes
        // 0.
        String path = input.getString("path");
        int type = input.getIntValue("type");
        int cycle = input.getIntValue("cycle");
        if (mBMEngine == null) {
            return;
        }
        // A layout means each call replaces the media view with a new render view; a null layout
        // means no view, and a null canvas goes to the engine.
        if(framelayout != null){
            // A layout means video playback: each call replaces the media view with a new render
            // view. A null layout plays without a view, so a null canvas is passed to the engine.
            if (mediaSurfaceView != null) {
                framelayout.removeView(mediaSurfaceView);
            }
            mediaSurfaceView = mBMEngine.createRenderView();
            mediaSurfaceView.setZOrderMediaOverlay(true);
            mediaSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            framelayout.addView(mediaSurfaceView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }else{
           // With no layout given, the old media view is taken out of whatever parent holds it,
           // found through getParent.
           if(mediaSurfaceView != null && mediaSurfaceView.getParent() != null){
               ((ViewGroup) mediaSurfaceView.getParent()).removeView(mediaSurfaceView);

           }
           mediaSurfaceView = null;
        }
        if (mBMEngine != null) {
            // The media canvas carries ownUid as its user id.
            int ret = mBMEngine.startPlayMedia(path, type, cycle, mediaSurfaceView != null ? new BMVideoCanvas(mediaSurfaceView, 1, ownUid):null);
            sendCallback(callback, ret,true);
        }
    }

    public void stopPlayMedia(JSCallback callback, FrameLayout framelayout){
        if (mBMEngine != null) {
            int ret = mBMEngine.stopPlayMedia();
            // The view is removed only when a layout is given, but the reference is cleared either
            // way; with no layout the view stays in its parent and later cleanup no longer reaches
            // it.
            if(mediaSurfaceView != null && framelayout != null){
                framelayout.removeView(mediaSurfaceView);
            }
            mediaSurfaceView = null;
            sendCallback(callback, ret, true);
        }
    }

    public void mutePlayMedia(JSONObject input,JSCallback callback){
        // A missing "muted" reads as false.
        boolean muted = input.getBooleanValue("muted");
        if (mBMEngine != null) {
            int ret = mBMEngine.mutePlayMedia(muted);
            sendCallback(callback, ret,true);
        }
    }

    public void pausePlayMedia(JSONObject input,JSCallback callback){
        // A missing "paused" reads as false.
        boolean paused = input.getBooleanValue("paused");
        if (mBMEngine != null) {
            int ret = mBMEngine.pausePlayMedia(paused);
            sendCallback(callback, ret,true);
        }
    }

    public void adjustPlayMediaVolume(JSONObject input,JSCallback callback){
        int volume = input.getIntValue("volume");
        if (mBMEngine != null) {
            int ret = mBMEngine.adjustPlayMediaVolume(volume);
            sendCallback(callback, ret,true);
        }
    }
    public void setPlayMediaPosition(JSONObject input,JSCallback callback){
        // A missing position becomes 0 and is passed on unchanged.
        int position = input.getIntValue("position");
        if (mBMEngine != null) {
            int ret = mBMEngine.setPlayMediaPosition(position);
            sendCallback(callback, ret,true);
        }
    }

    /**
     * Reports the raw engine value as {duration: n} rather than a status, and only when an engine
     * exists.
     */
    public void getPlayMediaTotalDuration(JSCallback callback){
        if (mBMEngine != null) {
            int duration = mBMEngine.getPlayMediaTotalDuration();
            JSONObject data = new JSONObject();
            try {
                data.put("duration", duration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (callback != null) {
                callback.invoke(data);
            }
        }
    }

    /**
     * Same pattern as getPlayMediaTotalDuration, with the value under "position".
     */
    public void getPlayMediaCurrentPosition(JSCallback callback){
        if (mBMEngine != null) {
            int position = mBMEngine.getPlayMediaCurrentPosition();
            JSONObject data = new JSONObject();
            try {
                data.put("position", position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (callback != null) {
                callback.invoke(data);
            }
        }
    }
    /** 回调，res为1时status为true
     */
    private static void sendCallback(JSCallback callback, int res, boolean deleteFunction) {
        // Any result other than 1, including 0 and negatives, maps to status false, e.g. res 0
        // gives {"status": false}; every caller in this class passes deleteFunction true, so each
        // callback fires once.
        JSONObject data = new JSONObject();

        boolean status = (res == 1);
        try {
            data.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (callback != null) {
            if (deleteFunction) {
                callback.invoke(data);
            } else {
                callback.invokeAndKeepAlive(data);
            }
        }
    }
    /** 回调版本号
     */
    private static void sendVersionCallback(JSCallback callback, int version,boolean deleteFunction) {
        // Same pattern as sendCallback, but the payload is the version number itself.
        JSONObject data = new JSONObject();

        try {
            data.put("version",version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (callback != null) {
            if (deleteFunction) {
                callback.invoke(data);
            } else {
                callback.invokeAndKeepAlive(data);
            }
        }

    }

    /**
     * Lists are created lazily per event name and callbacks are appended, so the same callback
     * added twice fires twice per event; mEventMap must exist, so initialize has to run first.
     */
    public void addEventListener(JSONObject input, JSCallback callback) {
        String name = input.getString("name");
        if (TextUtils.isEmpty(name)) {
            return;
        }
        List<JSCallback> callbacks = mEventMap.get(name);
        if (callbacks == null) {
            callbacks = new ArrayList<JSCallback>();
            mEventMap.put(name, callbacks);
        }
        callbacks.add(callback);
    }

    /**
     * Drops every listener for that name at once; a single callback cannot be removed alone.
     */
    public void removeEventListener(JSONObject input) {
        String name = input.getString("name");
        if (TextUtils.isEmpty(name)) {
            return;
        }
        mEventMap.remove(name);
    }

    /**
     * Removes every listener for every event name.
     */
    public void removeAllEventListeners() {
        mEventMap.clear();
    }

    /**
     * 向外界输出事件消息
     */
    private void dispatchEvent(String eventType, JSONObject eventObj) {
        // Events with no registered name are dropped; names must match the strings used in the
        // handler below exactly.
        List<JSCallback> callbacks = mEventMap.get(eventType);
        if (callbacks == null) {
            return;
        }

        for (JSCallback callback : callbacks) {
            // Keep-alive invocation lets one JS function receive many events, unlike the one-shot
            // replies from sendCallback.
            callback.invokeAndKeepAlive(eventObj);
        }
    }

    /**
     * 频道事件监听
     */
    private final IBMediaEventHandler mRtcEventHandler = new IBMediaEventHandler() {

        /**
         * 加入房间成功
         */
        @Override
        public void onJoinChannelSuccess(String channelId, String uid) {
            // The handler is a field set at construction, so it already exists when initialize
            // passes it to BMediaKit.create. Each event builds a new JSONObject, and this one is
            // sent to joinChannelSuccessListener.
            JSONObject data = new JSONObject();
            try {
                data.put("channelId", channelId);
                data.put("uid", uid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("joinChannelSuccessListener", data);
        }

        @Override
        public void onJoinChannelFailed(int reason) {
            JSONObject data = new JSONObject();
            try {
                data.put("reason", reason);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("joinChannelFailedListener", data);
        }

        @Override
        public void onConnectionLost() {
            // Listeners for this event receive null rather than an object.
            dispatchEvent("connectionLostListener", null);
        }

        @Override
        public void onLeaveChannel(int reason) {
            JSONObject data = new JSONObject();
            try {
                data.put("reason", reason);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("leaveChannelListener", data);
        }

        @Override
        public void onForceKickOutChannel(int reason) {
            // The kick-out reason code is forwarded unchanged under "reason".
            JSONObject data = new JSONObject();
            try {
                data.put("reason", reason);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("forceKickOutChannelListener", data);
        }


        @Override
        public void onFirstRemoteVideoFrameSizeChanged(String uid, int width, int height) {
            // Sends the remote user's id with the new frame width and height in one payload.
            JSONObject data = new JSONObject();
            try {
                data.put("uid", uid);
                data.put("width", width);
                data.put("height", height);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("firstRemoteVideoFrameSizeChangedListener", data);
        }

        @Override
        public void onAudioVolumeIndication(String volumeInfo, int totalVolume) {
            JSONObject data = new JSONObject();
            try {
                // volumeInfo is forwarded as the engine's string, not parsed.
                data.put("totalVolume", totalVolume);
                data.put("volumeInfo", volumeInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("audioVolumeIndicationListener", data);
        }

        @Override
        public void onUserJoinedNotice(List<String> uids) {
            // convert only widens the list's static type so it fits the JSONArray constructor.
            JSONArray members = new JSONArray(convert(uids));
            JSONObject data = new JSONObject();
            try {
                data.put("uids", members);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("userJoinedNoticeListener", data);
        }

        @Override
        public void onUserOfflineNotice(List<String> uids) {
            // Same payload shape as the join notice, but for users who went offline.
            JSONArray members = new JSONArray(convert(uids));
            JSONObject data = new JSONObject();
            try {
                data.put("uids", members);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("userOfflineNoticeListener", data);
        }

        @Override
        public void onMediaStop(String path) {
            JSONObject data = new JSONObject();
            try {
                // Reports which media path stopped playing, matching the path given to
                // startPlayMedia.
                data.put("path", path);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("mediaStopListener", data);
        }

        @Override
        public void onWarning(int warn) {
            JSONObject data = new JSONObject();
            try {
                // Warning and error codes are forwarded unchanged under "warn" and "error".
                data.put("warn", warn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("warningListener", data);
        }

        @Override
        public void onError(int err) {
            JSONObject data = new JSONObject();
            try {
                data.put("error", err);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("errorListener", data);
        }
    };

    @SuppressWarnings("unchecked")
    private static List<Object> convert(List<? extends Object> objList) {
        return (List<Object>) objList;
    }
}
