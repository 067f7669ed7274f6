/*
 * Drives BMediaNative under Robolectric through the Java entry points the native library calls,
 * such as onCallBackEvent with JSON text and onKCRequestPermissionsResult. The tests check the
 * Android state the SDK changes: audio mode and routing, which camera is open and its flash mode,
 * the pending filter type and parameters, and the result of checkPermissions. The app, initialize,
 * idle and addCamera helpers come from RtcTestSupport. Work the SDK posts to the main looper only
 * shows after idle(), so most asserts follow it.
 */
package com.evvilio.rtc.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;

import com.evvilio.rtc.IBMediaEventHandler;
import com.evvilio.rtc.RtcTestSupport;
import com.evvilio.rtc.beauty.filter.FilterConstants.FilterType;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/** The SDK's Java side as the native library drives it. */
public class BMediaNativeTest extends RtcTestSupport {

    private final BMediaNative sdk = BMediaNative.getInstance();

    private AudioManager audioManager() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void speakerphoneRoutingFollowsTheAvailableDevices() {
        // The telephony feature is set before initialize(), so it is already in place when the SDK
        // starts; the first case below expects only earpiece and speaker.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        initialize();
        idle();
        AudioManager audio = audioManager();

        // Only earpiece and speaker: the speaker follows the request.
        assertTrue(sdk.setSpeakerphoneOn(true, -2));
        idle();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // Turning the speaker off with MODE_NORMAL as the mode sets that mode as given.
        sdk.setSpeakerphoneOn(false, AudioManager.MODE_NORMAL);
        idle();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // A wired headset: no Bluetooth routing.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        sdk.setSpeakerphoneOn(true, -2);
        idle();
        assertFalse(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());

        // A Bluetooth headset is chosen over the speaker.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        idle();
        sdk.setSpeakerphoneOn(true, -2);
        idle();
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());

        // Monitoring stopped before the posted routing runs: the request stands.
        sdk.stopAudioMonitoring();
        // No idle() runs between stopping and requesting, so the request runs with monitoring
        // already off, and the speaker turns on while the Bluetooth headset is still connected.
        sdk.setSpeakerphoneOn(true, -2);
        idle();
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void beautifyLevelAppliesOnlyToTheBeautyFilter() {
        initialize();
        // Setting a level while beauty is off leaves the filter Normal.
        sdk.setBeautify(0.5f);
        assertEquals(FilterType.Normal, sdk.mNewFilterType);

        sdk.enableBeautify(true);
        // Enabling beauty selects BeautyFaceHigh with parameters {1, 3}, even though level 0.5 was
        // set before.
        assertEquals(FilterType.BeautyFaceHigh, sdk.mNewFilterType);
        assertArrayEquals(new float[]{1f, 3f}, sdk.mNewFilterParams, 0f);
        // A level set while beauty is on makes the first parameter 6 and changes the second: 0.5
        // gives {6, 3}, 7 gives {6, 5} and -1 gives {6, 1.04}. Neither 7 nor -1 is rejected.
        sdk.setBeautify(0.5f);
        assertArrayEquals(new float[]{6f, 3f}, sdk.mNewFilterParams, 0f);
        sdk.setBeautify(7f);
        assertArrayEquals(new float[]{6f, 5f}, sdk.mNewFilterParams, 0f);
        sdk.setBeautify(-1f);
        // 1.04 has no exact float form, so only this comparison uses a tolerance.
        assertArrayEquals(new float[]{6f, 1.04f}, sdk.mNewFilterParams, 0.0001f);

        // Choosing another filter resets the parameters to {1, 3}, and disabling beauty then
        // returns to Normal even though BilateralBlur is current.
        sdk.setFilter(FilterType.BilateralBlur);
        assertEquals(FilterType.BilateralBlur, sdk.mNewFilterType);
        assertArrayEquals(new float[]{1f, 3f}, sdk.mNewFilterParams, 0f);
        sdk.enableBeautify(false);
        assertEquals(FilterType.Normal, sdk.mNewFilterType);
    }

    @Test
    public void previewSwitchAndTorchUseTheCamera() {
        // Id 0 is the back camera and id 1 is the front one.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        initialize();
        // With no camera open yet, the torch request fails.
        assertFalse(sdk.enableCameraTorchOn(true));

        sdk.startPreview();
        // Preview opens the front camera, id 1, first; the torch request still fails there.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertFalse(sdk.enableCameraTorchOn(true));

        // Switching opens id 0, the back camera, and clears isFront.
        sdk.switchCamera();
        assertFalse(sdk.isFront);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The test opens camera 0 itself to add torch to the supported flash modes; the torch
        // request then succeeds, and the mode reads back as torch from that Camera.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        assertTrue(sdk.enableCameraTorchOn(true));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }

    @Test
    public void callBackEventsReachTheHandler() {
        final List<String> seen = new ArrayList<String>();
        sdk.registerEventHandler(new IBMediaEventHandler() {
            @Override
            public void onWarning(int warn) {
                seen.add("warning " + warn);
            }

            @Override
            public void onUserJoinedNotice(List<String> uids) {
                seen.add("joined " + uids);
            }

            @Override
            public void onFirstRemoteVideoFrameSizeChanged(String uid, int width, int height) {
                seen.add("frame " + uid + " " + width + "x" + height);
            }

            @Override
            public void onMediaStart(String url) {
                seen.add("media " + url);
            }
        });
        // The eventCode picks the handler method and the other keys fill its arguments: 10002 with
        // reason reaches onWarning, 10009 with joinedUid reaches onUserJoinedNotice, 10013 with
        // videoUid, width and height reaches onFirstRemoteVideoFrameSizeChanged, and 10018 with
        // mediaType reaches onMediaStart.
        sdk.onCallBackEvent("{\"eventCode\":10002,\"reason\":17}");
        sdk.onCallBackEvent("{\"eventCode\":10009,\"joinedUid\":[\"bob\",\"carol\"]}");
        sdk.onCallBackEvent("{\"eventCode\":10013,\"videoUid\":\"bob\",\"width\":640,\"height\":360}");
        sdk.onCallBackEvent("{\"eventCode\":10018,\"mediaType\":\"a.wav\"}");
        // Text that is not JSON and an unknown code neither throw nor reach the handler.
        sdk.onCallBackEvent("not json");
        sdk.onCallBackEvent("{\"eventCode\":99999}");
        idle();
        assertEquals("[warning 17, joined [bob, carol], frame bob 640x360, media a.wav]", seen.toString());
    }

    @Test
    public void permissionResultsAreReportedOnlyForTheSdksRequest() {
        initialize();
        final List<String> seen = new ArrayList<String>();
        sdk.registerEventHandler(new IBMediaEventHandler() {
            @Override
            public void onPermissionGranted() {
                seen.add("granted");
            }

            @Override
            public void onPermissionDenied() {
                seen.add("denied");
            }
        });
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // Results use Android grant codes, 0 for granted and -1 for denied. Under request code
        // 100001, all zeros give granted, a single -1 gives denied, and an empty result array also
        // gives denied.
        sdk.onKCRequestPermissionsResult(100001, asked, new int[]{0, 0});
        sdk.onKCRequestPermissionsResult(100001, asked, new int[]{0, -1});
        sdk.onKCRequestPermissionsResult(100001, asked, new int[0]);
        // Any other request code, here 7, reports nothing to the handler.
        sdk.onKCRequestPermissionsResult(7, asked, new int[]{0, 0});
        idle();
        assertEquals("[granted, denied, denied]", seen.toString());
    }

    @Test
    public void checkPermissionsNeedsTheCameraOnlyForVideo() {
        initialize();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With audio and storage granted, argument 1 gives 0, while argument 0 gives -1 until
        // CAMERA is granted too.
        assertEquals(0, sdk.checkPermissions(1));
        assertEquals(-1, sdk.checkPermissions(0));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, sdk.checkPermissions(0));
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Revoking RECORD_AUDIO makes argument 1 fail again, so that case needs audio as well.
        assertEquals(-1, sdk.checkPermissions(1));
    }
}
