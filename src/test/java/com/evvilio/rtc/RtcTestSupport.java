/*
 * Every test class here extends this to get a fresh host. Before each test it clears the SDK's
 * static singletons by reflection, builds an Activity as the page with a WXSDKInstance on it, runs
 * the app proxy's onCreate and binds a new MapleRTCModule. After each test it leaves the channel
 * and stops playback when a kit exists. The helpers parse JSON arguments, run the main looper,
 * grant permissions, add fake cameras and check answers kept by Recorder.
 */
package com.evvilio.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvilio.rtc.dcloud.video.MapleRTCAppProxy;
import com.evvilio.rtc.dcloud.video.MapleRTCManager;
import com.evvilio.rtc.dcloud.video.MapleRTCModule;
import com.evvilio.rtc.internal.BMediaNative;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins the plug-in as the uni-app host does (the hook, then a module on a page), with the SDK's
 * process-wide state cleared between tests, since the sandbox keeps its classes loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RtcTestSupport {

    protected Application app;
    protected Activity page;
    protected WXSDKInstance wxInstance;
    protected MapleRTCModule module;

    @Before
    public void startHost() throws Exception {
        setStatic(BMediaKit.class, "mediaImpl", null);
        setStatic(MapleRTCManager.class, "instance", null);
        setStatic(BMediaNative.class, "audioDeviceManager", null);
        setStatic(BMediaNative.class, "activity", null);
        // The native singleton survives the resets above, so its video state is released and its
        // beautifyLevel is put back to 0.3f. videoCalls sets 0.8, and that value would otherwise
        // carry into later tests.
        BMediaNative.getInstance().releaseVideo();
        Field level = BMediaNative.class.getDeclaredField("beautifyLevel");
        level.setAccessible(true);
        level.set(BMediaNative.getInstance(), 0.3f);
        app = RuntimeEnvironment.getApplication();
        page = Robolectric.buildActivity(Activity.class).setup().get();
        wxInstance = new WXSDKInstance(page);
        // The hook runs before any module exists, as at app start.
        new MapleRTCAppProxy().onCreate(app);
        module = new MapleRTCModule();
        module.mWXSDKInstance = wxInstance;
    }

    @After
    public void leave() {
        BMediaKit kit = MapleRTCManager.getInstance().getBMediaKit();
        // No kit exists when a test never initialized the SDK.
        if (kit != null) {
            kit.leaveChannel();
            kit.stopPlayMedia();
        }
    }

    /**
     * Works only on static fields, since the target object passed is null.
     */
    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    /**
     * Runs the tasks posted to the main looper; tests call it before reading Recorder.events.
     */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * These are the four permissions that RTCActivity deals with in HostJobsTest.
     */
    protected void grantAll() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Registers a shadow camera, so Camera.getCameraInfo reports the given facing for that id.
     */
    protected static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Initializes the SDK from the module, as a page script does first. */
    protected void initialize() {
        Recorder recorder = new Recorder();
        module.initialize(json("{\"appId\":\"test-app\"}"), recorder);
        assertStatus(recorder, true);
    }

    /**
     * Demands exactly one result, so a Recorder reused across several calls has to be checked
     * through statuses instead.
     */
    protected static void assertStatus(Recorder recorder, boolean status) {
        org.junit.Assert.assertEquals(1, recorder.results.size());
        org.junit.Assert.assertEquals(status, ((JSONObject) recorder.results.get(0)).getBooleanValue("status"));
    }

    /**
     * Three results with status true, false and true give "[true, false, true]"; a result without
     * a status gives null in its place.
     */
    protected static String statuses(Recorder recorder) {
        List<Boolean> statuses = new ArrayList<Boolean>();
        for (Object result : recorder.results) {
            statuses.add(((JSONObject) result).getBoolean("status"));
        }
        return statuses.toString();
    }

    /** A script function: keeps what it is given. */
    public static class Recorder implements JSCallback {
        public final List<Object> results = new ArrayList<Object>();
        public final List<Object> events = new ArrayList<Object>();

        @Override
        public void invoke(Object data) {
            results.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            events.add(data);
        }

        public JSONObject last() {
            return (JSONObject) results.get(results.size() - 1);
        }

        public JSONObject lastEvent() {
            return (JSONObject) events.get(events.size() - 1);
        }
    }
}
