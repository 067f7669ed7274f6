/*
 * Java facade over the native media engine: nearly every public method passes its arguments to a
 * private native method and returns that method's int status unchanged. Each constructor first
 * hands the Android context to native code. When an app id is given, it then runs native init, and
 * it finally registers an event handler or the activity with the BMediaNative singleton, where
 * native events and permission requests are handled. loadNativeLibrary has to succeed before any
 * native method is called. Video methods unpack a BMVideoCanvas into its view, uid and render mode
 * before crossing to native code.
 */
package com.evvilio.rtc.internal;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;

import com.evvilio.rtc.BMediaKit;
import com.evvilio.rtc.IBMediaEventHandler;
import com.evvilio.rtc.video.BMVideoCanvas;

public class BMediaImpl extends BMediaKit {
    /**
     * Assigned by each of the three constructors from its context argument.
     */
    private Context context = null;

    /**
     * Replaces whatever handler the singleton held, because registerEventHandler overwrites a
     * single field.
     */
    public void attachEventHandler(Context context, String appId, IBMediaEventHandler handler) {
        BMediaNative.getInstance().registerEventHandler(handler);
    }

    /**
     * Registers the context with native code before native init runs, then installs the handler on
     * the shared BMediaNative. A non-positive init result is only logged: the constructor still
     * returns normally and the handler stays registered.
     */
    public BMediaImpl(Context context, String appId, IBMediaEventHandler handler) {
        this.context = context;
        nativeRegisterAndroidObj(context);
        int ret = nativeKCMediaInit(appId);
        BMediaNative.getInstance().registerEventHandler(handler);
        if (ret <= 0) {
            Logging.w("BMediaImpl", "init error!");
        }
    }

    /**
     * Registers the context and the activity but skips native init and sets no event handler, so
     * unless one was set earlier BMediaNative sends native events back through callBackMainThread.
     * The stored activity is what requestPermissions needs before it can ask for permissions.
     */
    public BMediaImpl(Activity context) {
        this.context = context;
        nativeRegisterAndroidObj(context);
        BMediaNative.getInstance().registerActivity(context);
    }

    /**
     * Same order as the handler constructor: context registration, then init, then the activity is
     * stored instead of a handler. A non-positive init result is only logged.
     */
    public BMediaImpl(Activity context, String appId) {
        this.context = context;
        nativeRegisterAndroidObj(context);
        int ret = nativeKCMediaInit(appId);
        BMediaNative.getInstance().registerActivity(context);
        if (ret <= 0) {
            Logging.w("BMediaImpl", "init error!");
        }
    }

    /**
     * Returns false, after logging why, when the library cannot be loaded. The class lock
     * serializes concurrent callers.
     */
    public synchronized static boolean loadNativeLibrary() {
        try {
            // A native method whose library has not been loaded throws UnsatisfiedLinkError when
            // called, so this must succeed before constructing BMediaImpl, since every constructor
            // calls native code.
            System.loadLibrary("maple-rtc-sdk-jni");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Logging.e("BMediaImpl", "load maple-rtc-sdk-jni failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public int setChannelProfile(int profile) {
        return nativeSetChannelProfile(profile);
    }

    @Override
    public int setMediaProfile(int audioProfile, int videoProfile) {
        return nativeSetMediaProfile(audioProfile, videoProfile);
    }

    @Override
    public int setVideoConferenceProfile(int profile) {
        return nativeSetVideoConferenceProfile(profile);
    }

    @Override
    public int setAudioConferenceProfile(int profile) {
        return nativeSetAudioConferenceProfile(profile);
    }

    @Override
    public int setVideoLayout(int layout) {
        return nativeSetVideoLayout(layout);
    }


    @Override
    public int joinChannel(String channelName, String userId) {
        // Passes the user id to the two-argument native join; joinChannel(String) calls a separate
        // native entry that takes only the channel name.
        return nativeJoinChannel2(channelName, userId);
    }

    @Override
    public int joinChannel(String channelName, String userId, boolean enableMic) {
        return nativeJoinChannel2(channelName, userId);
    }

    @Override
    public int joinChannel(String channelName) {
        return nativeJoinChannel(channelName);
    }


    @Override
    public int leaveChannel() {
        return nativeLeaveChannel();
    }

    /**
     * Sets the user id through its own native call, apart from the join methods.
     */
    @Override
    public int setJoinChannelUserId(String strUid) { return nativeSetJoinChannelUserId(strUid); }

    @Override
    public int adjustPlaybackSignalVolume(int volume) {
        return nativeAdjustPlaybackSignalVolume(volume);
    }

    @Override
    public int adjustRecordingSignalVolume(int volume) {
        return nativeAdjustRecordingSignalVolume(volume);
    }

    @Override
    public int enableAudioVolumeIndication(int interval) {
        // The interval reaches native code unchanged; no range check is made on the Java side.
        return nativeEnableAudioVolumeIndication(interval);
    }

    @Override
    public int muteRemoteAudioStream(String uid, boolean mute) {
        return nativeMuteRemoteAudioStream(uid, mute);
    }

    @Override
    public int muteLocalAudioStream(boolean mute) {
        return nativeMuteLocalAudioStream(mute);
    }

    @Override
    public int setEnableSpeakerphone(boolean on) {
        // Delegates to nativeSetSpeakerphone, which, unlike most native methods here, is public.
        return nativeSetSpeakerphone(on);
    }

    @Override
    public SurfaceView createRenderView() {
        // The view comes straight from native code and is returned without a null check; pair it
        // with destroyRenderView.
        return nativeCreateRenderView();
    }

    @Override
    public int setLocalRenderMode(int renderMode) {
        return nativeSetLocalRenderMode(renderMode);
    }

    @Override
    public int setRemoteRenderMode(String uid, int renderMode) {
        return nativeSetRemoteRenderMode(uid, renderMode);
    }

    @Override
    public void destroyRenderView(SurfaceView renderView) {
        nativeDestroyRenderView(renderView);
    }

    /**
     * The return value reports only whether a canvas was given: 1 after forwarding its view and
     * render mode, 0 for null. The native call returns nothing, so what happens there does not
     * affect the result.
     */
    @Override
    public int setupLocalVideo(BMVideoCanvas videoCanvas) {
        int ret = 0;
        if (videoCanvas != null) {
            nativeSetupLocalVideo(videoCanvas.view, videoCanvas.renderMode);
            ret = 1;
        }
        return ret;
    }

    @Override
    public int setupRemoteVideo(BMVideoCanvas videoCanvas) {
        // Same contract as setupLocalVideo, except the canvas uid is forwarded along with the view
        // and render mode.
        int result = 0;
        if (videoCanvas != null) {
            nativeSetupRemoteVideo(videoCanvas.view, videoCanvas.uid, videoCanvas.renderMode);
            result = 1;
        }
        return result;
    }

    @Override
    public int startPreview() {
        return nativeStartPreview();
    }

    @Override
    public int stopPreview() {
        return nativeStopPreview();
    }

    @Override
    public int muteLocalVideoStream(boolean mute) {
        return nativeMuteLocalVideoStream(mute);
    }

    @Override
    public int switchCamera() {
        return nativeSwitchCamera();
    }

    @Override
    public int muteRemoteVideoStream(boolean mute, String uid) {
        return nativeMuteRemoteVideoStream(mute, uid);
    }

    @Override
    public int muteRemoteVideoStream2(boolean mute, String uid) {
        return nativeMuteRemoteVideoStream2(mute, uid);
    }

    @Override
    public int enableCameraTorchOn(boolean enabled) {
        return nativeEnableCameraTorchOn(enabled);
    }

    @Override
    public int enableBeautify(boolean enabled) {
        return nativeEnableBeautify(enabled);
    }

    @Override
    public int enableFrontOutputMirror(boolean enabled) {
        return nativeEnableFrontOutputMirror(enabled);
    }

    @Override
    public int setBeautifyLevel(float level) {
        return nativeSetBeautifyLevel(level);
    }

    @Override
    public void setParameters(String parameters) {
        nativeSetParameters(parameters);
    }

    @Override
    public void setParameter(String key, String value) {
        nativeSetParameter(key, value);
    }

    @Override
    public void enableNativeDebugLog(boolean enabled) {
        // Java-side logging is switched first, then the native flag, so both sides follow the same
        // boolean.
        Logging.init(enabled);
        nativeEnableDebugLog(enabled);
    }


    @Override
    public int startPlayMedia(String filePath, int type, int cycle, BMVideoCanvas videoCanvas) {
        // A null canvas sends a null view to native code rather than being dereferenced; filePath,
        // type and cycle pass through unchanged.
        if (videoCanvas != null) {
            return nativeStartPlayMedia(filePath, type, cycle, videoCanvas.view);
        } else {
            return nativeStartPlayMedia(filePath, type, cycle, null);
        }
    }

    @Override
    public int stopPlayMedia() {
        return nativeStopPlayMedia();
    }

    @Override
    public int mutePlayMedia(boolean mute) {
        return nativeMutePlayMedia(mute);
    }

    @Override
    public int pausePlayMedia(boolean pause) {
        return nativePausePlayMedia(pause);
    }

    @Override
    public int adjustPlayMediaVolume(int volume) {
        return nativeAdjustPlayMediaVolume(volume);
    }

    @Override
    public int setPlayMediaPosition(int position) {
        return nativeSetPlayMediaPosition(position);
    }

    @Override
    public int getPlayMediaTotalDuration() {
        return nativeGetPlayMediaTotalDuration();
    }

    @Override
    public int getPlayMediaCurrentPosition() {
        return nativeGetPlayMediaCurrentPosition();
    }

    /**
     * Native entry points; calling any of them requires the JNI library to be loaded.
     */
    private native void nativeDestroyRenderView(SurfaceView renderView);

    private native int nativeMuteRemoteAudioStream(String uid, boolean mute);

    private native int nativeMuteLocalAudioStream(boolean mute);

    public native int nativeSetSpeakerphone(boolean on);

    private native int nativeMuteRemoteVideoStream2(boolean mute, String uid);

    private native int nativeSetLocalRenderMode(int renderMode);

    private native int nativeSetRemoteRenderMode(String uid, int renderMode);

    private native int nativeAdjustRecordingSignalVolume(int volume);

    private native int nativeAdjustPlaybackSignalVolume(int volume);

    private native int nativeEnableAudioVolumeIndication(int interval);

    private native int nativeSetMediaProfile(int audioProfile, int videoProfile);

    private native int nativeSetVideoConferenceProfile(int profile);

    private native int nativeSetAudioConferenceProfile(int profile);

    private native int nativeSetVideoLayout(int layout);

    private native int nativeJoinChannel2(String channelName, String userId);

    private native int nativeSetChannelProfile(int profile);

    private native SurfaceView nativeCreateRenderView();

    private native void nativeRegisterAndroidObj(Context context);

    /**
     * Static, so it can be called without an instance, but only after the library is loaded.
     */
    public native static int nativeGetSdkVersion();

    private native int nativeKCMediaInit(String appId);

    private native int nativeJoinChannel(String channelName);

    private native int nativeLeaveChannel();

    private native int nativeStartPreview();

    private native int nativeStopPreview();

    private native int nativeMuteLocalVideoStream(boolean mute);

    private native int nativeSwitchCamera();

    private native int nativeMuteRemoteVideoStream(boolean mute, String uid);

    private native int nativeEnableCameraTorchOn(boolean enabled);

    private native int nativeEnableBeautify(boolean enabled);

    private native int nativeEnableFrontOutputMirror(boolean enabled);

    private native int nativeSetBeautifyLevel(float level);

    private native void nativeSetParameters(String parameters);

    /**
     * Static and package-private; enableNativeDebugLog is its caller here.
     */
    static native void nativeEnableDebugLog(boolean enabled);

    private native void nativeSetParameter(String key, String value);

    private native void nativeSetupLocalVideo(SurfaceView renderView, int scaleMode);

    private native void nativeSetupRemoteVideo(SurfaceView renderView, String uid, int scaleMode);

    /**
     * The view may be null, as startPlayMedia passes when no canvas is given.
     */
    private native int nativeStartPlayMedia(String filePath, int type, int cycle, SurfaceView view);

    private native int nativeStopPlayMedia();

    private native int nativeMutePlayMedia(boolean mute);

    private native int nativePausePlayMedia(boolean pause);

    private native int nativeAdjustPlayMediaVolume(int localVolume);

    private native int nativeSetPlayMediaPosition(int position);

    private native int nativeGetPlayMediaTotalDuration();

    private native int nativeGetPlayMediaCurrentPosition();

    private native int nativeSetJoinChannelUserId(String strUid);

}
