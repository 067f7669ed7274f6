/*
 * Each test runs on the host built by RtcTestSupport. The permission test grants part of the set
 * up front, then checks which of the remaining permissions RTCActivity requests and when it
 * finishes. The audio test reads AudioManager after each AudioModule call. The last two check that
 * BMediaKit.create hands back one shared kit and that registerActivity alone leaves it
 * uninitialized.
 */
package com.evvilio.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.evvilio.rtc.dcloud.video.RTCActivity;
import com.synerel.testmodule.AudioModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Permissions, the AudioModule and the SDK's activity entry points. */
public class HostJobsTest extends RtcTestSupport {

    @Test
    public void checkPermissionOpensRTCActivityWhichAsksOnlyForWhatIsMissing() {
        module.checkPermission();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(RTCActivity.class.getName(), intent.getComponent().getClassName());

        // With CAMERA and READ_EXTERNAL_STORAGE already granted, only the other two are expected
        // in the request, in this order.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        RTCActivity asking = Robolectric.buildActivity(RTCActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                request.requestedPermissions);
        assertFalse(asking.isFinishing());
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, so a single denial is enough for
        // the activity to finish.
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1});
        assertTrue(asking.isFinishing());

        grantAll();
        RTCActivity granted = Robolectric.buildActivity(RTCActivity.class, intent).setup().get();
        // With everything granted, no request is made and the activity finishes right away.
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertTrue(granted.isFinishing());
    }

    @Test
    public void audioModuleSwitchesSpeakerAndReceiver() {
        AudioModule audioModule = new AudioModule();
        audioModule.mWXSDKInstance = wxInstance;
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Recorder result = new Recorder();
        audioModule.switchSpeakerphoneOn(result);
        assertTrue(audio.isSpeakerphoneOn());
        // The speaker path keeps MODE_NORMAL, while the receiver path below switches to
        // MODE_IN_COMMUNICATION. Each call answers "success" through invoke.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        audioModule.switchReceiver(result);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals("[success, success]", result.results.toString());
    }

    @Test
    public void createFromAnActivityInitializesOneSharedSdk() {
        BMediaKit kit = BMediaKit.create(page, "test-app");
        assertNotNull(kit.createRenderView());
        // A second create with another activity and app id still returns the first kit.
        assertSame(kit, BMediaKit.create(Robolectric.buildActivity(Activity.class).get(), "other-app"));
    }

    @Test
    public void registerActivityCreatesTheSdkWithoutInitializingIt() {
        BMediaKit.registerActivity(page);
        BMediaKit kit = BMediaKit.create(page, "test-app");
        assertNotNull(kit);
        // registerActivity made the kit, so create returns one, but createRenderView gives null
        // because the SDK was never initialized.
        assertNull(kit.createRenderView());
    }
}
