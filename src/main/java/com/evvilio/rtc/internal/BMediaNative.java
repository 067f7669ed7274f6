/*
 * Java-side singleton that native media code works through: it keeps the event handler and
 * activity, checks and requests runtime permissions, owns the EGL context and video engine behind
 * render views, routes audio output and holds beauty-filter state. Native events arrive as strings
 * in onCallBackEvent and are dispatched on the main thread by event code. When no handler is
 * registered, they go back to native callBackMainThread instead. initializeVideo must run first:
 * each video method checks videoEngine and does nothing, or returns false, without it. Audio
 * device state is created, used and cleared inside runnables posted to MainThreadHandler.
 */
package com.evvilio.rtc.internal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.SurfaceView;

import com.evvilio.rtc.IBMediaEventHandler;
import com.evvilio.rtc.audio.AudioDeviceManager;
import com.evvilio.rtc.beauty.filter.FilterConstants;
import com.evvilio.rtc.video.VideoConnectionListener;
import com.evvilio.rtc.video.VideoEngine;

import java.util.Set;

import org.webrtc.ContextUtils;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class BMediaNative implements VideoConnectionListener {
    /**
     * The single handler events go to; while null, onCallBackEvent passes events to
     * callBackMainThread instead.
     */
    private IBMediaEventHandler eventHandler = null;
    /**
     * Last level accepted by setBeautifyInter, starting at 0.3; a call with exactly this value
     * returns without changing the filter.
     */
    private float beautifyLevel = 0.3f;
    /**
     * Reset to Normal with null params by initializeVideo. setFilter reads mCurrentFilterParams as
     * the source of default params, and mCurrentFilterType is written nowhere else in this class.
     */
    public FilterConstants.FilterType mCurrentFilterType;
    public float[] mCurrentFilterParams;

    /**
     * Pending filter written by applyFilter; after setFilter, the params array is the same object
     * as mCurrentFilterParams, not a copy.
     */
    public FilterConstants.FilterType mNewFilterType;
    public float[] mNewFilterParams;

    /**
     * Only written by enableFrontOutputMirror in this class.
     */
    public boolean isMirror = false;

    public void registerEventHandler(IBMediaEventHandler handler) {
        this.eventHandler = handler;
    }

    /**
     * Stores into a static field, so the last registration from any caller wins;
     * requestPermissions does nothing while it is null.
     */
    public void registerActivity(Activity context) {
        this.activity = context;
    }

    /**
     * Handler on the main looper: runnables posted through it run on the UI thread one at a time
     * in posting order, which is what orders the audio-manager create, route and stop steps.
     */
    public static class MainThreadHandler extends Handler {
        /**
         * volatile is required for the double-checked locking in getInstance, so no thread sees a
         * partly built handler.
         */
        private static volatile MainThreadHandler instance = null;
        public static MainThreadHandler getInstance() {
            if (instance == null) {
                synchronized (MainThreadHandler.class) {
                    if (instance == null) {
                        instance = new MainThreadHandler();
                    }
                }
            }
            return instance;
        }

        private MainThreadHandler() {
            super(Looper.getMainLooper());
        }
    }

    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static final BMediaNative INSTANCE = new BMediaNative();
    /**
     * Created by startAudioMonitoring and cleared by stopAudioMonitoring, both inside main-thread
     * runnables; setSpeakerphoneOn reads it on the caller's thread only to decide whether to post
     * routing.
     */
    private static AudioDeviceManager audioDeviceManager = null;

    private static Activity activity = null;

    public static BMediaNative getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing while activity is null or permissions are already cached as granted. Asks for
     * the full set including camera under PERMISSION_REQUEST_CODE, the code
     * onKCRequestPermissionsResult checks.
     */
    private static void requestPermissions() {
        if (!permissionsGranted && activity != null) {
            ActivityCompat.requestPermissions(
                    activity, requiredPermissions, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * permissionType 1 checks only record-audio and external storage; any other value also
     * requires the camera. Returns 0 when all are held and -1 otherwise, and caches the outcome in
     * permissionsGranted.
     */
    public int checkPermissions(int permissionType) {
        // Example: microphone and storage granted but camera denied gives 0 for type 1 and -1 for
        // any other type, and permissionsGranted follows that result.
        boolean granted = false;
        int ret = 0;
        if (permissionType == 1) {
            if (PermissionUtils.hasPermissions(ContextUtils.getApplicationContext(), audioPermissions)) {
                permissionsGranted = true;
                ret = 0;
                granted = true;
            }
        } else {
            if (PermissionUtils.hasPermissions(ContextUtils.getApplicationContext(), requiredPermissions)) {
                permissionsGranted = true;
                ret = 0;
                granted = true;
            }
        }

        if (!granted) {
            permissionsGranted = false;
            ret =  -1;
        }
        return ret;
    }

    /**
     * Returns 0 below Android API 18 without touching any state, otherwise 1. The EGL context and
     * engine are built once and kept by later calls, but each successful call resets the filter
     * fields.
     */
    public int initializeVideo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logging.e("BMediaNative", "Current sdk version is " + Build.VERSION.SDK_INT + ", sdk support minimum version is " + Build.VERSION_CODES.JELLY_BEAN_MR2 + ".");
            return 0;
        }
        // appContext is static and stays set after releaseVideo, so eglBase is what signals
        // whether the video objects exist.
        if (eglBase == null) {
            appContext = ContextUtils.getApplicationContext();
            eglBase = EglBase.create();
            videoEngine = VideoEngine.create();
            videoEngine.init(appContext, this, eglBase.getEglBaseContext());
        }

        mCurrentFilterType = mNewFilterType = FilterConstants.FilterType.Normal;
        mNewFilterParams = null;
        mCurrentFilterParams = null;
        return 1;
    }

    /**
     * After this, video methods do nothing until initializeVideo builds a new EGL context and
     * engine; render views are released separately through destroyRenderView. isFront returns to
     * true, so the camera flag restarts at front.
     */
    public void releaseVideo() {
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }

        if (videoEngine != null) {
            videoEngine.release();
            videoEngine = null;
        }
        isFront = true;
    }

    /**
     * Returns null before initializeVideo or after releaseVideo. Each view is initialised with the
     * engine's shared EGL context and starts with aspect-fit scaling.
     */
    public SurfaceView createRenderView() {
        SurfaceView renderView = null;

        if (appContext != null && eglBase != null) {
            SurfaceViewRenderer view = new SurfaceViewRenderer(appContext);
            view.init(eglBase.getEglBaseContext(), null);
            view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            renderView = view;
        }

        return renderView;
    }

    /**
     * The view must be a SurfaceViewRenderer, as createRenderView returns; any other SurfaceView
     * makes the cast throw ClassCastException. Null is ignored.
     */
    public void destroyRenderView(SurfaceView view) {
        if (view != null) {
            SurfaceViewRenderer renderView = (SurfaceViewRenderer)view;
            renderView.release();
        }
    }

    /**
     * renderMode indexes ScalingType.values(): 0 is SCALE_ASPECT_FIT, and a negative or too large
     * value throws ArrayIndexOutOfBoundsException. The view needs the same cast as in
     * destroyRenderView.
     */
    public void setupLocalVideo(SurfaceView view, int renderMode) {
        if (videoEngine != null) {
            videoEngine.setLocalView((SurfaceViewRenderer)view, RendererCommon.ScalingType.values()[renderMode]);
        }
    }

    public void setupRemoteVideo(SurfaceView view, String uid, int renderMode) {
        if (videoEngine != null) {
            videoEngine.setRemoteView((SurfaceViewRenderer)view, uid, RendererCommon.ScalingType.values()[renderMode]);
        }
    }

    /**
     * true means only that an engine existed to take the mode, not that the engine applied it; the
     * same index rule as in setupLocalVideo holds.
     */
    public boolean setLocalRenderMode(int renderMode) {
        boolean res = false;
        if (videoEngine != null) {
            videoEngine.setLocalRenderMode(RendererCommon.ScalingType.values()[renderMode]);
            res = true;
        }
        return res;
    }

    public boolean setRemoteRenderMode(String uid, int renderMode) {
        boolean res = false;
        if (videoEngine != null) {
            videoEngine.setRemoteRenderMode(uid, RendererCommon.ScalingType.values()[renderMode]);
            res = true;
        }
        return res;
    }


    public void startPreview() {
        if (videoEngine != null) {
            videoEngine.startPreview();
        }
    }

    public void stopPreview() {
        if (videoEngine != null) {
            videoEngine.stopPreview();
        }
    }

    public void startSendLocalVideo() {
        if (videoEngine != null) {
            videoEngine.startSendLocalVideo();
        }
    }

    public void stopSendLocalVideo() {
        if (videoEngine != null) {
            videoEngine.stopSendLocalVideo();
        }
    }

    /**
     * false when no engine exists, otherwise whatever the engine reports; isBig goes through
     * unchanged.
     */
    public boolean startRemoteVideoStream(String uid, int isBig) {
        boolean res = false;

        if (videoEngine != null) {
            res = videoEngine.startRemoteVideoStream(uid, isBig);
        }

        return res;
    }



    /**
     * Creation happens asynchronously, so the manager may still be null right after this returns,
     * and a setSpeakerphoneOn call in that window posts no routing. Repeated calls keep the first
     * manager.
     */
    public void startAudioMonitoring() {
        MainThreadHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (audioDeviceManager == null) {
                    audioDeviceManager = AudioDeviceManager.create(ContextUtils.getApplicationContext());
                    audioDeviceManager.setListener(new AudioDeviceManager.AudioDeviceListener() {
                        @Override
                        public void onAudioDeviceChanged(AudioDeviceManager.AudioDevice preAudioDevice, Set<AudioDeviceManager.AudioDevice> availableAudioDevices) {
                            // Route changes are not forwarded to the event handler.
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs after any earlier posted start, so start followed by stop leaves no manager once both
     * runnables have run.
     */
    public void stopAudioMonitoring() {
        MainThreadHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (audioDeviceManager != null) {
                    audioDeviceManager.stop();
                    audioDeviceManager = null;
                }
            }
        });
    }


    /**
     * Set by initializeVideo from ContextUtils and shared by all callers as a static.
     */
    private static Context appContext = null;
    private EglBase eglBase = null;
    /**
     * Must match the code tested in onKCRequestPermissionsResult; results under other codes are
     * ignored there.
     */
    private static final int PERMISSION_REQUEST_CODE = 100001;
    private static final String[] requiredPermissions = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * The camera-free subset used by checkPermissions(1).
     */
    private static final String[] audioPermissions = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};


    private VideoEngine videoEngine = null;

    private static AudioDeviceManager.AudioDevice audioDevice = AudioDeviceManager.AudioDevice.EARPIECE;
    /**
     * Requested speaker state, which the main-thread routing may force to false when a headset or
     * Bluetooth device is present.
     */
    private static boolean speakerphoneOn = false;

    /**
     * Cached by checkPermissions; while true, requestPermissions skips the request.
     */
    private static boolean permissionsGranted = false;

    /**
     * Toggled by switchCamera and reset to true by releaseVideo.
     */
    public boolean isFront = true;


    /**
     * Returns false only when no AudioManager is available; otherwise it sets the mode, applies
     * the speaker state and returns true.
     */
    public boolean setSpeakerphoneOn(final boolean on, int audioMode) {
        final AudioManager audioManager = (AudioManager) ContextUtils.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null){
            return false;
        }

        // -2 selects the default mode MODE_IN_COMMUNICATION
        if (audioMode != -2){
            audioManager.setMode(audioMode);
        }else{
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        speakerphoneOn = on;
        // Routing runs later on the main thread, and only when startAudioMonitoring has already
        // created the device manager and no stop has released it since. A wired headset or
        // Bluetooth device forces speakerphoneOn to false, and the speaker off, with Bluetooth
        // selected when present. Earpiece or speaker is chosen only when exactly those two devices
        // are available.
        if (audioDeviceManager != null) {
            MainThreadHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // Rechecks because a stopAudioMonitoring runnable may have cleared the manager
                    // between posting and running.
                    if (audioDeviceManager == null) {
                        return;
                    }
                    Set<AudioDeviceManager.AudioDevice> devices = audioDeviceManager.getAvailableDevices();
                    if (devices.contains(AudioDeviceManager.AudioDevice.WIRED_HEADSET) || devices.contains(AudioDeviceManager.AudioDevice.BLUETOOTH)) {
                        speakerphoneOn = false;
                        audioManager.setSpeakerphoneOn(false);
                        if (devices.contains(AudioDeviceManager.AudioDevice.BLUETOOTH)) {
                            // if headset and bluetooth device exist， select bluetooth
                            audioDeviceManager.selectDevice(AudioDeviceManager.AudioDevice.BLUETOOTH);
                        }
                    }
                    // Example: devices {EARPIECE, SPEAKER_PHONE} with on false selects EARPIECE;
                    // {WIRED_HEADSET, SPEAKER_PHONE} also has size 2 but lacks EARPIECE, so this
                    // branch is skipped.
                    if (devices.size() == 2 && devices.contains(AudioDeviceManager.AudioDevice.EARPIECE) && devices.contains(AudioDeviceManager.AudioDevice.SPEAKER_PHONE)) {
                        if (speakerphoneOn) {
                            audioDeviceManager.selectDevice(AudioDeviceManager.AudioDevice.SPEAKER_PHONE);
                        } else {
                            audioDeviceManager.selectDevice(AudioDeviceManager.AudioDevice.EARPIECE);
                        }
                    }
                }
            });
        }

        // Applied at once with the requested value. When this is called on the main thread, the
        // routing runnable runs only after it returns, so on true with a wired headset turns the
        // speaker on here and off again when the runnable runs.
        audioManager.setSpeakerphoneOn(speakerphoneOn);
        return true;
    }

    /**
     * allGranted ends up true only when at least one result arrived and every one was
     * granted. An empty array, as from a cancelled dialog, counts as denied.
     */
    public void onKCRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        // On denial, the native SDK status is set to 0 before the event is posted. Codes 10014 and
        // 10015 are the ones onCallBackEvent maps to onPermissionGranted and onPermissionDenied.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (allGranted) {
                nativePostEvent(10014, "get permission success.");
            } else {
                nativeKCSetSdkStatus(0);
                nativePostEvent(10015, "get permission failed");
            }
        }
    }

    /**
     * Connection callbacks required by VideoConnectionListener; none of them acts on the event.
     */
    @Override
    public void onInitSuccess(){
    }

    @Override
    public void onConnectionError(String description){
    }

    @Override
    public void onConnectionClosed(){
    }

    /**
     * Posting moves dispatch to the main thread whatever thread native code calls from, so handler
     * callbacks always run on the UI thread.
     */
    public void onCallBackEvent(final String msgData) {
        MainThreadHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                EventMessage event = new EventMessage();
                // A parse failure is only printed; dispatch continues with the same EventMessage
                // object.
                try {
                    event.parse(msgData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (eventHandler != null) {
                    // Each code picks one handler method and the event fields it needs, such as
                    // 10013 passing video uid, width and height; unlisted codes are dropped.
                    switch (event.getEventCode()) {
                        case 10001:
                            eventHandler.onError(event.getReason());
                            break;
                        case 10002:
                            eventHandler.onWarning(event.getReason());
                            break;
                        case 10006:
                            eventHandler.onJoinChannelSuccess(event.getChannelId(), event.getUid());
                            break;
                        case 10007:
                            eventHandler.onJoinChannelFailed(event.getReason());
                            break;
                        case 10008:
                            eventHandler.onLeaveChannel(event.getReason());
                            break;
                        case 10009:
                            eventHandler.onUserJoinedNotice(event.getJoinedUid());
                            break;
                        case 10010:
                            eventHandler.onUserOfflineNotice(event.getOfflineUid());
                            break;
                        case 10011:
                            eventHandler.onAudioVolumeIndication(event.getVolumeInfos(), event.getTotalVolume());
                            break;
                        case 10012:
                            eventHandler.onForceKickOutChannel(event.getReason());
                            break;
                        case 10013:
                            eventHandler.onFirstRemoteVideoFrameSizeChanged(event.getVideoUid(), event.getWidth(), event.getHeight());
                            break;
                        case 10014: //permission success
                            eventHandler.onPermissionGranted();
                            break;
                        case 10015:
                            eventHandler.onPermissionDenied();
                            break;
                        case 10016:
                            eventHandler.onConnectionLost();
                            break;
                        case 10017:
                            eventHandler.onMediaStop(event.getMediaType());
                            break;
                        case 10018:
                            eventHandler.onMediaStart(event.getMediaType());
                            break;
                        default:
                            break;
                    }
                } else {
                    // With no handler, the code and raw message string go back to native code,
                    // still on the main thread.
                    getInstance().callBackMainThread(event.getEventCode(),msgData);
                }
            }
        });
    }

    /**
     * The flag flips before the engine is told, so the first call turns front (true) into false;
     * with no engine, nothing changes, including the flag.
     */
    public void switchCamera() {
        if (videoEngine != null) {
            isFront = !isFront;
            videoEngine.setCameraFront(isFront);
            videoEngine.switchCamera(isFront);
        }
    }

    /**
     * false when no engine exists, otherwise the engine's result.
     */
    public boolean enableCameraTorchOn(boolean enabled) {
        boolean ret = false;
        if (videoEngine != null) {
            ret = videoEngine.enableTorch(enabled);
        }
        return ret;
    }

    /**
     * movieView must be a SurfaceViewRenderer, as with the other render-view casts.
     */
    public boolean startMovieVideo(boolean started, SurfaceView movieView) {
        boolean ret = false;
        if (videoEngine != null) {
            ret = videoEngine.startMovie(started, (SurfaceViewRenderer)movieView);
        }
        return ret;
    }

    /**
     * Stores the varargs array itself; when setFilter passes mCurrentFilterParams, both fields
     * refer to one array, so writing through either changes both.
     */
    private void applyFilter(FilterConstants.FilterType filterType, float... params) {
        mNewFilterType = filterType;
        mNewFilterParams = params;
    }

    /**
     * Checks the pending type, so setBeautifyInter acts right after enableBeautify(true) even
     * though mCurrentFilterType is unchanged.
     */
    private boolean isBeautyFilterEnabled() {
        return mNewFilterType == FilterConstants.FilterType.BeautyFaceHigh;
    }

    /**
     * The engine gets the raw level; the filter params go through setBeautifyInter, which clamps
     * and only acts while the beauty filter is pending.
     */
    public void setBeautify(float level) {
        if (videoEngine != null) {
            videoEngine.setBeautifyLevel(level);
            setBeautifyInter(level);
        }
    }

    /**
     * Call before setBeautify: setBeautifyInter ignores levels unless BeautyFaceHigh is the
     * pending type, which enabling sets here.
     */
    public void enableBeautify(boolean enabled) {
        if (videoEngine != null) {
            videoEngine.enableBeautify(enabled);

            if (enabled) {
                setFilter(FilterConstants.FilterType.BeautyFaceHigh);
            } else {
                setFilter(FilterConstants.FilterType.Normal);
            }
        }
    }

    public void enableFrontOutputMirror(boolean enabled) {
        isMirror = enabled;
    }

    /**
     * The equality test uses the unclamped level, and the clamp is to 0.01 through 1. Examples:
     * 0.5 gives params (6, 3); 2.0 clamps to 1, giving (6, 5) and storing 1, so another call with
     * 2.0 runs again; 0.3 at start returns early.
     */
    public void setBeautifyInter(float level) {
        if (level == beautifyLevel || !isBeautyFilterEnabled()) {
            return;
        }
        if (level < 0.01f) {
            level = 0.01f;
        } else if (level > 1.f) {
            level = 1.f;
        }
        beautifyLevel = level;

        applyFilter(FilterConstants.FilterType.BeautyFaceHigh, 6, 1+(4*level));
    }

    /**
     * Default params are filled only when mCurrentFilterParams is null and then stay for later
     * types: BilateralBlur first stores (6, 3), so a later BeautyFaceHigh reuses (6, 3) instead of
     * (1, 3). Any other type maps to Normal with the current params, which may be null.
     */
    public void setFilter(FilterConstants.FilterType filterType) {
        switch (filterType) {
            case BilateralBlur:
                if (mCurrentFilterParams == null) {
                    mCurrentFilterParams = new float[2];
                    mCurrentFilterParams[0] = 6f;
                    mCurrentFilterParams[1] = 3f;
                }
                applyFilter(FilterConstants.FilterType.BilateralBlur, mCurrentFilterParams);
                break;
            case BeautyFaceHigh:
                if (mCurrentFilterParams == null) {
                    mCurrentFilterParams = new float[2];
                    mCurrentFilterParams[0] = 1f;
                    mCurrentFilterParams[1] = 3f;
                }
                applyFilter(FilterConstants.FilterType.BeautyFaceHigh, mCurrentFilterParams);
                break;
            case BeautyFace:
                if (mCurrentFilterParams == null) {
                    mCurrentFilterParams = new float[2];
                    mCurrentFilterParams[0] = 6f;
                    mCurrentFilterParams[1] = 3f;
                }
                applyFilter(FilterConstants.FilterType.BeautyFace, mCurrentFilterParams);
                break;

            default:
                applyFilter(FilterConstants.FilterType.Normal, mCurrentFilterParams);
                break;
        }

    }

    /**
     * Called from onKCRequestPermissionsResult with 0 when permission is denied.
     */
    private native void nativeKCSetSdkStatus(int status);
    private native void nativePostEvent(int eventCode, String msgData);
    private native void nativeSetEchoCancellation(boolean on);
    /**
     * Receives the events onCallBackEvent cannot deliver because no handler is registered.
     */
    public native void callBackMainThread(int eventCode, String msgData);


    public void setEchoCancellation(boolean on) {
        nativeSetEchoCancellation(on);
    }

}
