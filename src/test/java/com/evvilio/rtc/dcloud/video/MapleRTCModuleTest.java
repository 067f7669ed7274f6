/*
 * Each test calls LM-mapleRTC methods as a page script would and reads the answers through
 * Recorder, checking one status with assertStatus or a sequence with statuses. Most tests
 * initialize with an app id first; videoCalls adds a front camera at id 0 and a back one at id 1
 * before that. Side effects are checked on the platform: AudioManager state, which shadow camera
 * was opened, and the native singleton's mirror flag.
 */
package com.evvilio.rtc.dcloud.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;

import com.evvilio.rtc.BMediaKit;
import com.evvilio.rtc.RtcTestSupport;
import com.evvilio.rtc.internal.BMediaNative;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

/** The jobs of the script module LM-mapleRTC. */
public class MapleRTCModuleTest extends RtcTestSupport {

    @Test
    public void initializeAnswersOnlyWithAnAppId() {
        Recorder result = new Recorder();
        module.initialize(json("{\"appId\":\"\"}"), result);
        // An empty appId produces no callback at all rather than a false status. The valid
        // initialize that follows still succeeds.
        assertTrue(result.results.isEmpty());
        initialize();
    }

    @Test
    public void profileLayoutAndMediaSettersKnowTheirValues() {
        initialize();
        Recorder result = new Recorder();
        module.setChannelProfile(json("{\"profile\":\"liveLook\"}"), result);
        module.setChannelProfile(json("{\"profile\":\"video\"}"), result);
        module.setVideoConferenceProfile(json("{\"profile\":\"sfu\"}"), result);
        module.setVideoConferenceProfile(json("{\"profile\":\"p2p\"}"), result);
        module.setAudioConferenceProfile(json("{\"profile\":\"mcu\"}"), result);
        module.setAudioConferenceProfile(json("{\"profile\":\"voiceOnly\"}"), result);
        module.setVideoLayout(json("{\"value\":6}"), result);
        module.setVideoLayout(json("{\"value\":7}"), result);
        module.setMediaProfile(json("{\"audioProfile\":\"musicStandard\",\"videoProfile\":\"720P\"}"), result);
        module.setMediaProfile(json("{\"audioProfile\":\"loud\",\"videoProfile\":\"720P\"}"), result);
        // Each setter is called with an accepted value and then a rejected one, so the statuses
        // alternate. liveLook, sfu, mcu, 6 and musicStandard pass, while video, p2p, voiceOnly, 7
        // and loud fail.
        assertEquals("[true, false, true, false, true, false, true, false, true, false]", statuses(result));
    }

    @Test
    public void userIdParameterAndVersion() {
        initialize();
        Recorder user = new Recorder();
        module.setJoinChannelUserId(json("{\"userId\":\"\"}"), user);
        // As with appId, an empty userId gets no answer.
        assertTrue(user.results.isEmpty());
        module.setJoinChannelUserId(json("{\"userId\":\"bob\"}"), user);
        assertStatus(user, true);
        Recorder joined = new Recorder();
        module.addEventListen(json("{\"name\":\"joinChannelSuccessListener\"}"), joined);
        // The stored user id is used when joining straight through the kit with only a channel id.
        // That join returns 1, and its event carries bob.
        assertEquals(1, MapleRTCManager.getInstance().getBMediaKit().joinChannel("room-2"));
        idle();
        assertEquals("bob", joined.lastEvent().getString("uid"));

        // setParameter takes no callback, so nothing is checked for it.
        module.setParameter(json("{\"key\":\"rtc.vframe_dump\",\"value\":\"true\"}"));
        Recorder version = new Recorder();
        module.getSdkVersion(json("{}"), version);
        // The module's answer must match BMediaKit.getSdkVersion, and that value must be positive.
        assertEquals(BMediaKit.getSdkVersion(), version.last().getIntValue("version"));
        assertTrue(BMediaKit.getSdkVersion() > 0);
    }

    @Test
    public void audioCallsAndSpeakerphone() {
        initialize();
        Recorder result = new Recorder();
        module.adjustPlaybackSignalVolume(json("{\"volume\":80}"), result);
        module.adjustRecordingSignalVolume(json("{\"volume\":60}"), result);
        module.muteRemoteAudioStream(json("{\"userId\":\"bob\",\"muted\":true}"), result);
        module.muteLocalAudioStream(json("{\"muted\":true}"), result);
        module.enableAudioVolumeIndication(json("{\"interval\":200}"), result);
        module.setEnableSpeakerphone(json("{\"enabled\":true}"), result);
        assertEquals("[true, true, true, true, true, true]", statuses(result));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        // AudioModule.switchSpeakerphoneOn in HostJobsTest keeps MODE_NORMAL, but this path
        // switches to MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        module.setEnableSpeakerphone(json("{\"enabled\":false}"), result);
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void videoCalls() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        initialize();
        Recorder result = new Recorder();
        module.startPreview(result);
        // The front camera is the default, so id 0 opens first; switchCamera then reopens on the
        // back camera, id 1.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        module.switchCamera(result);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        module.muteLocalVideoStream(json("{\"muted\":true}"), result);
        module.enableBeautify(json("{\"enabled\":true}"), result);
        module.setBeautifyLevel(json("{\"level\":0.8}"), result);
        module.enableFrontOutputMirror(json("{\"enabled\":true}"), result);
        module.stopPreview(result);
        assertEquals("[true, true, true, true, true, true, true]", statuses(result));
        // enableFrontOutputMirror sets the native singleton's isMirror.
        assertTrue(BMediaNative.getInstance().isMirror);

        // The camera is closed again: no torch.
        module.setCameraTorchOn(json("{\"enabled\":true}"), result);
        assertFalse(result.last().getBooleanValue("status"));
    }

    @Test
    public void mediaPlayback() throws Exception {
        initialize();
        Recorder stopped = new Recorder();
        module.addEventListen(json("{\"name\":\"mediaStopListener\"}"), stopped);
        Recorder result = new Recorder();
        module.startPlayMedia(json("{\"path\":\"examples/missing.wav\"}"), result);
        assertStatus(result, false);
        module.startPlayMedia(json("{\"path\":\"examples/ring.wav\",\"type\":0,\"cycle\":1}"), result);
        assertTrue(result.last().getBooleanValue("status"));
        module.getPlayMediaTotalDuration(result);
        // The test expects 500 for ring.wav; the missing file was refused just before.
        assertEquals(500, result.last().getIntValue("duration"));

        module.setPlayMediaPosition(json("{\"position\":200}"), result);
        module.pausePlayMedia(json("{\"paused\":true}"), result);
        module.getPlayMediaCurrentPosition(result);
        int paused = result.last().getIntValue("position");
        // Some time passes between seeking to 200 and pausing, so the paused position is only
        // bounded: at least 200 and under 400.
        assertTrue(paused >= 200 && paused < 400);
        Thread.sleep(30);
        module.getPlayMediaCurrentPosition(result);
        // While playback is paused, 30 ms of sleep must not move the position.
        assertEquals(paused, result.last().getIntValue("position"));
        module.pausePlayMedia(json("{\"paused\":false}"), result);
        Thread.sleep(30);
        module.getPlayMediaCurrentPosition(result);
        // After resuming, the same wait must move the position past the paused value.
        assertTrue(result.last().getIntValue("position") > paused);

        module.mutePlayMedia(json("{\"muted\":true}"), result);
        module.adjustPlayMediaVolume(json("{\"volume\":50}"), result);
        module.stopPlayMedia(result);
        assertTrue(result.last().getBooleanValue("status"));
        idle();
        // The stop event carrying the path is read after idle(), while stopPlayMedia's own status
        // was checked before it.
        assertEquals("examples/ring.wav", stopped.lastEvent().getString("path"));
    }

    @Test
    public void eventListenersAreAddedAndRemovedByName() {
        initialize();
        Recorder joined = new Recorder();
        Recorder left = new Recorder();
        module.addEventListen(json("{\"name\":\"joinChannelSuccessListener\"}"), joined);
        // The same Recorder added twice under one name gets two events for a single join, so
        // duplicate registrations are not merged.
        module.addEventListen(json("{\"name\":\"joinChannelSuccessListener\"}"), joined);
        module.addEventListen(json("{\"name\":\"leaveChannelListener\"}"), left);
        module.joinChannel(json("{\"channelId\":\"room-1\",\"userId\":\"alice\"}"), new Recorder());
        idle();
        assertEquals(2, joined.events.size());

        // Removing by name drops both registrations: the next join adds no event, while the leave
        // still reaches the other listener once.
        module.removeEventListen(json("{\"name\":\"joinChannelSuccessListener\"}"));
        module.leaveChannel(new Recorder());
        module.joinChannel(json("{\"channelId\":\"room-1\",\"userId\":\"alice\"}"), new Recorder());
        idle();
        assertEquals(2, joined.events.size());
        assertEquals(1, left.events.size());

        // After all listeners are removed, a further leave reaches no one and left stays at 1.
        module.removeAllEventListens();
        module.leaveChannel(new Recorder());
        idle();
        assertEquals(1, left.events.size());
    }
}
