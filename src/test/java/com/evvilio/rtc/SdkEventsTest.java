/*
 * Each test initializes the SDK and registers a Recorder under one listener name. It then makes
 * the channel call and checks that call's own result. Only after running the main looper does it
 * count events.
 */
package com.evvilio.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.Manifest;
import android.content.pm.PackageManager;

import com.evvilio.rtc.internal.BMediaNative;

import org.junit.Test;

/** Channel events travel from the engine through BMediaKit's handler to the page's listeners. */
public class SdkEventsTest extends RtcTestSupport {

    @Test
    public void joinDeliversJoinChannelSuccess() {
        initialize();
        Recorder listener = new Recorder();
        module.addEventListen(json("{\"name\":\"joinChannelSuccessListener\"}"), listener);
        Recorder result = new Recorder();
        module.joinChannel(json("{\"channelId\":\"room-1\",\"userId\":\"alice\"}"), result);
        assertStatus(result, true);
        idle();
        assertEquals(1, listener.events.size());
        assertEquals("room-1", listener.lastEvent().getString("channelId"));
        // The event carries the channel id and user id passed to joinChannel.
        assertEquals("alice", listener.lastEvent().getString("uid"));
    }

    @Test
    public void joinAfterPermissionDenialFails() {
        initialize();
        Recorder listener = new Recorder();
        module.addEventListen(json("{\"name\":\"joinChannelFailedListener\"}"), listener);
        // Request code 100001, with CAMERA denied, is handed straight to the native singleton, as
        // the platform's answer to a permission request would be.
        BMediaNative.getInstance().onKCRequestPermissionsResult(100001,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        Recorder result = new Recorder();
        module.joinChannel(json("{\"channelId\":\"room-1\",\"userId\":\"alice\"}"), result);
        // After that denial the join itself fails, and the failed listener gets one event with a
        // non-zero reason.
        assertStatus(result, false);
        idle();
        assertEquals(1, listener.events.size());
        assertNotEquals(0, listener.lastEvent().getIntValue("reason"));
    }

    @Test
    public void leaveDeliversLeaveChannel() {
        initialize();
        Recorder listener = new Recorder();
        module.addEventListen(json("{\"name\":\"leaveChannelListener\"}"), listener);
        module.joinChannel(json("{\"channelId\":\"room-1\",\"userId\":\"alice\"}"), new Recorder());
        Recorder result = new Recorder();
        module.leaveChannel(result);
        assertStatus(result, true);
        idle();
        assertEquals(1, listener.events.size());
        // A normal leave after a join reports reason 0.
        assertEquals(0, listener.lastEvent().getIntValue("reason"));
    }
}
