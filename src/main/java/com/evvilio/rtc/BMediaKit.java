/*
 * Declares the engine API as abstract methods and keeps one shared implementation behind three
 * static synchronized factories. Each factory first checks its context and that the native library
 * loads, then builds the shared BMediaImpl if none exists. Only the three-argument create also
 * pushes a new context, app ID and handler into an existing instance. The abstract methods cover
 * parameters, profiles, layout, render views and canvases, camera, audio volume, channel join and
 * leave, and media file playback. All but the five void or view-returning ones return an int
 * result.
 */
package com.evvilio.rtc;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;

import com.evvilio.rtc.internal.BMediaImpl;
import com.evvilio.rtc.video.BMVideoCanvas;

/**
 * Holds no instance state of its own; the factories return BMediaImpl objects typed as this class,
 * so BMediaImpl must be a subclass of it.
 */
public abstract class BMediaKit {

    /**
     * 单例
     */
    private static BMediaImpl mediaImpl = null;

    /**
     * 通过提供的参数，创建一个BMediaKit实例
     *
     * @param context 上下文
     * @param appId   注册申请的App ID
     * @param handler 事件句柄IBMediaEventHandler
     */
    public static synchronized BMediaKit create(Context context, String appId,
                                                IBMediaEventHandler handler) {
        // Null is returned instead of throwing, so callers must check the result. The ||
        // short-circuits, so a null context returns before the native library load is tried; for
        // any non-null context loadNativeLibrary is called on every call.
        if (context == null || !BMediaImpl.loadNativeLibrary()) {
            return null;
        }

        // The first call creates the shared instance with this handler. Later calls keep the same
        // object and only attach the new context, app ID and handler, so every caller shares one
        // instance. E.g. create(ctxA, id, h1) then create(ctxB, id, h2) both return the same
        // object, built with h1 and then given h2.
        if (null == mediaImpl) {
            mediaImpl = new BMediaImpl(context, appId, handler);
        } else {
            mediaImpl.attachEventHandler(context, appId, handler);
        }

        return mediaImpl;
    }

    /**
     * 注册当前的activity
     */
    public static synchronized void registerActivity(Activity context) {
        // There is no return value, so a null context or a failed native load is dropped without
        // any signal to the caller.
        if (context == null || !BMediaImpl.loadNativeLibrary()) {
            return;
        }

        // An existing instance is never updated here, so calling this after a create leaves the
        // earlier context and handler in place.
        if (null == mediaImpl) {
            mediaImpl = new BMediaImpl(context);
        }
    }

    /**
     * 通过提供的参数，创建一个BMediaKit实例
     *
     * @param context 上下文
     * @param appId   注册申请的App ID
     */
    public static synchronized BMediaKit create(Activity context, String appId) {
        if (context == null || !BMediaImpl.loadNativeLibrary()) {
            return null;
        }

        // An existing instance is returned as is, and this appId is not passed on. E.g.
        // registerActivity(a) then create(a, "x") returns the object built by the one-argument
        // constructor, which is never given "x".
        if (null == mediaImpl) {
            mediaImpl = new BMediaImpl(context, appId);
        }

        return mediaImpl;
    }

    /* *********************************** Basic *********************************** */

    /**
     * 获取SDK的版本
     */
    public static int getSdkVersion() {
        // Needs no instance. A 0 result may come from a failed library load rather than from
        // native code.
        if (!BMediaImpl.loadNativeLibrary()) {
            return 0;
        }
        return BMediaImpl.nativeGetSdkVersion();
    }

    /**
     * 设置是否打出测试日志
     */
    public abstract void enableNativeDebugLog(boolean enable);

    /**
     * 设置频道属性(JSON function string)
     * 例如"{\"rtc.vframe_dump\": true}"
     */
    public abstract void setParameters(String parameters);

    /**
     * 设置单个频道属性
     */
    public abstract void setParameter(String parameter,String value);

    /* *********************************** Mutable ********************************** */

    /**
     * 设置Media Profile
     */
    public abstract int setMediaProfile(int audioProfile, int videoProfile);

    /* *********************************** Conference *********************************** */


    public abstract int setVideoLayout(int layout);

    /* *********************************** Communication *********************************** */

    /**
     * 设置频道属性
     */
    public abstract int setChannelProfile(int profile);

    /**
     * 设置音频通话的Profile
     */
    public abstract int setAudioConferenceProfile(int profile);

    /**
     * Video counterpart of setAudioConferenceProfile, taking one int profile.
     */
    public abstract int setVideoConferenceProfile(int profile);
    /********************************** Media Stream **************************************/

    /**
     * 创建一个SurfaceView作为Video的显示视图
     *
     * @return 用于承载视频数据的视图
     */
    public abstract SurfaceView createRenderView();

    /**
     * 销毁创建的用于显示的SurfaceView
     *
     * @param renderView 用于渲染的SurfaceView
     */
    public abstract void destroyRenderView(SurfaceView renderView);

    /**
     * 设置本地视图属性
     */
    public abstract int setupLocalVideo(BMVideoCanvas local);

    /**
     * 设置远端视图属性
     */
    public abstract int setupRemoteVideo(BMVideoCanvas remote);

    /**
     * 设置本地渲染参数
     */
    public abstract int setLocalRenderMode(int mode);

    /**
     * 开启/关闭扬声器
     */
    public abstract int setEnableSpeakerphone(boolean enabled);

    /**
     * 关闭/开启前置摄像头镜像
     */
    public abstract int enableFrontOutputMirror(boolean enabled);

    /* *********************************** Video *********************************** */

    /**
     * 打开视频预览
     */
    public abstract int startPreview();

    /**
     * 关闭视频预览
     */
    public abstract int stopPreview();

    /**
     * 切换前置/后置摄像头
     */
    public abstract int switchCamera();

    /**
     * 开启视频中的美颜效果
     */
    public abstract int enableBeautify(boolean enabled);

    /**
     * 打开关闭闪光灯模式
     */
    public abstract int enableCameraTorchOn(boolean enabled);

    /**
     * 设置美颜的程度
     */
    public abstract int setBeautifyLevel(float level);

    /**
     * 设置远端摄像头视频流在本地渲染视频流的模式
     */
    public abstract int setRemoteRenderMode(String uid, int renderMode);

    /**
     * 本地视频流的通话状态
     */
    public abstract int muteLocalVideoStream(boolean mute);

    /**
     * 远端视频流的通话状态
     */
    public abstract int muteRemoteVideoStream(boolean mute, String remoteUID);

    /**
     * 远端视频流的通话状态
     *
     * @param remoteUID 远端用户UID
     */
    public abstract int muteRemoteVideoStream2(boolean mute, String remoteUID);

    /* *********************************** Audio *********************************** */

    /**
     * 本地音频流的通话状态
     */
    public abstract int muteLocalAudioStream(boolean mute);

    /**
     * 远端音频流的通话状态
     */
    public abstract int muteRemoteAudioStream(String uid, boolean mute);

    /**
     * 调节本地播放音量
     */
    public abstract int adjustPlaybackSignalVolume(int volume);

    /**
     * 调节本地采集音量
     */
    public abstract int adjustRecordingSignalVolume(int volume);

    /* ********************************* Channel ************************************ */

    /**
     * 加入通话频道
     *
     * @param channelName 频道名
     */
    public abstract int joinChannel(String channelName);

    /**
     * Overload that also carries the user id to join under.
     */
    public abstract int joinChannel(String channelName, String userId);

    /**
     * The microphone flag is not passed on: the native join takes only the channel and user id.
     */
    public abstract int joinChannel(String channelName, String userId, boolean enableMic);

    /**
     * 离开当前通话频道
     */
    public abstract int leaveChannel();

    /* ********************************** Misc ************************************** */

    /**
     * 允许底层返回 onAudioVolumeIndication 回调
     */
    public abstract int enableAudioVolumeIndication(int interval);

    /**
     * 连接服务器前设置音视频的 uid
     */
    public abstract int setJoinChannelUserId(String uid);

    /* *********************************** Media File *********************************** */

    /**
     * 启动一个媒体文件的播放
     */
    public abstract int startPlayMedia(String filePath, int type, int cycle, BMVideoCanvas canvas);

    /**
     * 停止媒体文件的播放
     */
    public abstract int stopPlayMedia();

    /**
     * 关闭/打开媒体播放的音频
     */
    public abstract int mutePlayMedia(boolean mute);

    /**
     * 调整音频的播放音量
     */
    public abstract int adjustPlayMediaVolume(int volume);

    /**
     * 设置媒体文件播放的偏移量
     */
    public abstract int setPlayMediaPosition(int position);

    /**
     * 获取播放媒体文件的持续时间
     */
    public abstract int getPlayMediaTotalDuration();

    /**
     * 获取当前播放的时间
     */
    public abstract int getPlayMediaCurrentPosition();

    /**
     * 暂停/恢复播放媒体文件
     */
    public abstract int pausePlayMedia(boolean pause);

}
