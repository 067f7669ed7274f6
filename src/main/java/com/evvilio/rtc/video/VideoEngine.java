/*
 * init only stores its arguments and reports onInitSuccess at once. release stops the camera,
 * drops every bound renderer and reports onConnectionClosed. Remote renderers are kept per uid, so
 * each uid holds one view and a later call replaces it. startPreview opens the camera on the side
 * cameraFront names, previewing into a SurfaceTexture that no view shows, and stopPreview frees
 * both. switchCamera and enableTorch act on that open camera.
 */
package com.evvilio.rtc.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.evvilio.rtc.internal.Logging;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the render views of the local, remote and movie video and drives the camera through
 * android.hardware.Camera. A null view unbinds.
 */
public class VideoEngine {
    private static final String TAG = "VideoEngine";

    private Context context;
    private VideoConnectionListener listener;
    private EglBase.Context eglContext;

    private SurfaceViewRenderer localRenderer;
    private final Map<String, SurfaceViewRenderer> remoteRenderers = new HashMap<String, SurfaceViewRenderer>();
    private SurfaceViewRenderer movieRenderer;

    private Camera camera;
    private SurfaceTexture cameraTexture;
    /**
     * Front by default, so the first startPreview looks for a front camera.
     */
    private boolean cameraFront = true;
    private boolean sendingLocalVideo = true;
    private boolean beautifyEnabled = false;
    private float beautifyLevel;

    public static VideoEngine create() {
        return new VideoEngine();
    }

    public void init(Context context, VideoConnectionListener listener, EglBase.Context eglContext) {
        this.context = context;
        this.listener = listener;
        this.eglContext = eglContext;
        if (listener != null) {
            listener.onInitSuccess();
        }
    }

    public void release() {
        stopPreview();
        localRenderer = null;
        remoteRenderers.clear();
        movieRenderer = null;
        if (listener != null) {
            listener.onConnectionClosed();
        }
    }

    public void setLocalView(SurfaceViewRenderer view, RendererCommon.ScalingType scalingType) {
        localRenderer = view;
        // The scaling type is applied through setLocalRenderMode only when the view is non-null,
        // so a null view simply unbinds.
        setLocalRenderMode(scalingType);
    }

    public void setRemoteView(SurfaceViewRenderer view, String uid, RendererCommon.ScalingType scalingType) {
        // A null view removes the uid's entry and skips the scaling call, which would otherwise
        // dereference null.
        if (view == null) {
            remoteRenderers.remove(uid);
            return;
        }
        remoteRenderers.put(uid, view);
        view.setScalingType(scalingType);
    }

    public void setLocalRenderMode(RendererCommon.ScalingType scalingType) {
        if (localRenderer != null) {
            localRenderer.setScalingType(scalingType);
        }
    }

    /**
     * An unknown uid is ignored.
     */
    public void setRemoteRenderMode(String uid, RendererCommon.ScalingType scalingType) {
        SurfaceViewRenderer renderer = remoteRenderers.get(uid);
        if (renderer != null) {
            renderer.setScalingType(scalingType);
        }
    }

    /**
     * Opens the camera of the chosen side and starts its preview; false when there is none.
     */
    public boolean startPreview() {
        // When the camera is already open this reports success without reopening, so repeated
        // calls keep the same camera.
        if (camera != null) {
            return true;
        }
        int facing = cameraFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Only the first id with the wanted facing is tried. With front at 0, back at 1 and
        // cameraFront false, id 0 is skipped and id 1 is opened.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                try {
                    camera = Camera.open(id);
                    // Camera needs a preview target before startPreview, and this texture serves
                    // as one without any view.
                    cameraTexture = new SurfaceTexture(0);
                    camera.setPreviewTexture(cameraTexture);
                    camera.startPreview();
                    return true;
                } catch (IOException | RuntimeException e) {
                    Logging.e(TAG, "camera " + id + " failed: " + e);
                    // Frees whatever was opened before the failure, so camera is null again and a
                    // later startPreview tries anew.
                    stopPreview();
                    return false;
                }
            }
        }
        Logging.w(TAG, "no camera facing " + facing);
        return false;
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (cameraTexture != null) {
            cameraTexture.release();
            cameraTexture = null;
        }
    }

    public void startSendLocalVideo() {
        sendingLocalVideo = true;
    }

    public void stopSendLocalVideo() {
        sendingLocalVideo = false;
    }

    /**
     * True when a renderer is bound for the uid.
     */
    public boolean startRemoteVideoStream(String uid, int isBig) {
        return remoteRenderers.get(uid) != null;
    }

    public void setCameraFront(boolean front) {
        cameraFront = front;
    }

    /**
     * Reopens the camera on the given side while previewing.
     */
    public void switchCamera(boolean front) {
        cameraFront = front;
        // With no open camera, only the side is recorded, for the next startPreview.
        if (camera != null) {
            stopPreview();
            startPreview();
        }
    }

    public boolean enableTorch(boolean enabled) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        // Devices without flash report null here. Both that case and a list without torch mode
        // return false before any parameter is set.
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return false;
        }
        parameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        return true;
    }

    public boolean startMovie(boolean started, SurfaceViewRenderer view) {
        // A false flag clears the movie view, whatever view is passed.
        movieRenderer = started ? view : null;
        return true;
    }

    public void setBeautifyLevel(float level) {
        beautifyLevel = level;
    }

    public void enableBeautify(boolean enabled) {
        beautifyEnabled = enabled;
    }
}
