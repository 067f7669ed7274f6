/*
 * Acts as the uni-app host for the plug-in inside a Robolectric test. It fakes two cameras, builds
 * a plain Activity as the page, wraps that Activity in a WXSDKInstance, and reads the plug-in
 * config to run each hooksClass and register every listed module or component by name. Each script
 * line goes to call(), which gets a cached object from instance() and runs a WXComponentProp
 * setter or a JSMethod by reflection, printing any callback data. After each line the main looper
 * is drained, and each activity the page started is built and reported with the permissions it
 * asked for. page and wxInstance must be set before instance() first runs.
 */
package com.evvilio.rtc.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import io.dcloud.weex.AppHookProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: does the uni-app host's part for the plug-in and runs a page script, one call a line:
 * {@code <name> <method> [json]}. Run it with
 * {@code mvn -q test -Dtest=UniAppHostExample -Dscript=examples/call.txt}.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {

    /**
     * Holds one object per script name, made on first use by instance(), so later lines act on the
     * same module or component and its state.
     */
    private final Map<String, Object> instances = new HashMap<String, Object>();
    private Activity page;
    private WXSDKInstance wxInstance;

    @Test
    public void run() throws Exception {
        // Cameras are added before any plug-in code runs: id 0 reports front facing and id 1
        // reports back facing.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        // setup() takes the activity through create, start and resume, so its content frame exists
        // by the time components add their views.
        page = Robolectric.buildActivity(Activity.class).setup().get();
        wxInstance = new WXSDKInstance(page);

        // Only the nativePlugins array is read; each entry may name a hooksClass and must hold a
        // plugins array, or the loop below throws.
        JSONObject config = JSON.parseObject(read("src/main/assets/dcloud_uniplugins.json"));
        for (Object entry : config.getJSONArray("nativePlugins")) {
            JSONObject nativePlugin = (JSONObject) entry;
            String hooksClass = nativePlugin.getString("hooksClass");
            // A hook is built with its no-argument constructor, cast to AppHookProxy and started
            // with the application before that entry's plugins are registered.
            if (hooksClass != null) {
                ((AppHookProxy) Class.forName(hooksClass).newInstance()).onCreate(RuntimeEnvironment.getApplication());
            }
            for (Object p : nativePlugin.getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) p;
                Class<?> cls = Class.forName(plugin.getString("class"));
                // Only type "component" registers a component; any other type, or none, registers
                // a module, and asSubclass throws ClassCastException when the class lacks the
                // matching base.
                if ("component".equals(plugin.getString("type"))) {
                    WXSDKEngine.registerComponent(plugin.getString("name"), cls.asSubclass(WXComponent.class));
                } else {
                    WXSDKEngine.registerModule(plugin.getString("name"), cls.asSubclass(WXModule.class));
                }
            }
        }

        // The script path comes from -Dscript and is read relative to the working directory;
        // without it examples/call.txt is used.
        String script = System.getProperty("script", "examples/call.txt");
        for (String line : read(script).split("\n")) {
            // trim also drops the carriage return that CRLF line endings leave after the split.
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The limit of 3 keeps a JSON argument whole even when it has spaces: x run {"a": 1}
            // gives x, run and {"a": 1}. A line needs at least a name and a method, or parts[1] is
            // out of range.
            String[] parts = line.split("\\s+", 3);
            call(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
            // Runs whatever the call posted to the main looper, so callbacks print and started
            // activities are recorded before the next line.
            ShadowLooper.idleMainLooper();
            Intent started;
            // Takes every intent the page started; one without an explicit component names no
            // class to build and is skipped.
            while ((started = shadowOf(page).getNextStartedActivity()) != null) {
                if (started.getComponent() == null) {
                    continue;
                }
                // The named class is built with the same intent, so its onCreate reads the extras
                // the plug-in put there.
                Activity activity = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                // Only the activity's last permission request is shown; an activity that asked for
                // nothing prints an empty list.
                String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? new String[0]
                        : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
                System.out.println("started " + activity.getClass().getSimpleName() + ", asks for " + Arrays.toString(asked));
            }
        }
    }

    /**
     * Scans every public method, inherited ones included, and runs the first match: a
     * WXComponentProp whose name equals method, or a JSMethod whose Java name equals it.
     * getMethods has no fixed order, so if both kinds match, which one runs is not set.
     */
    private void call(final String name, final String method, final String argument) throws Exception {
        Object target = instance(name);
        for (Method m : target.getClass().getMethods()) {
            JSMethod jsMethod = m.getAnnotation(JSMethod.class);
            WXComponentProp prop = m.getAnnotation(WXComponentProp.class);
            if (prop != null && prop.name().equals(method)) {
                // A prop setter receives only its first parameter. A boolean gets
                // Boolean.parseBoolean(argument), which is true only for "true" in any case and
                // false for null; any other type gets the raw string.
                Class<?> type = m.getParameterTypes()[0];
                m.invoke(target, type == boolean.class ? (Object) Boolean.parseBoolean(argument) : argument);
                return;
            }
            if (jsMethod == null || !m.getName().equals(method)) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Each JSCallback parameter gets a printer: invoke shows a one-off result, and
                // invokeAndKeepAlive shows an event together with the argument that set it up.
                if (types[i] == JSCallback.class) {
                    args[i] = new JSCallback() {
                        @Override
                        public void invoke(Object data) {
                            System.out.println(name + "." + method + " -> " + JSON.toJSONString(data));
                        }

                        @Override
                        public void invokeAndKeepAlive(Object data) {
                            System.out.println("event " + name + "." + method + " " + argument + " -> " + JSON.toJSONString(data));
                        }
                    };
                } else {
                    // Every other parameter gets its own JSONObject parsed from the argument, or
                    // {} when there is none, so such parameters must accept a JSONObject.
                    args[i] = JSON.parseObject(argument == null ? "{}" : argument);
                }
            }
            // An exception thrown by the plug-in method arrives wrapped in
            // InvocationTargetException and fails the test.
            m.invoke(target, args);
            return;
        }
        throw new IllegalArgumentException(name + " has no method " + method);
    }

    /**
     * Modules are checked before components, so a name registered as both gives the module.
     */
    private Object instance(String name) throws Exception {
        Object target = instances.get(name);
        if (target != null) {
            return target;
        }
        Class<? extends WXModule> moduleClass = WXSDKEngine.getModule(name);
        if (moduleClass != null) {
            // A module is built with its no-argument constructor and gets the page instance before
            // any of its methods run.
            WXModule module = moduleClass.newInstance();
            module.mWXSDKInstance = wxInstance;
            target = module;
        } else {
            Class<? extends WXComponent> componentClass = WXSDKEngine.getComponent(name);
            if (componentClass == null) {
                throw new IllegalArgumentException(name + " is not registered");
            }
            // A component is built with the page instance, no parent and empty data. Its view is
            // created once and added to the activity's content frame, so it is attached to a
            // window.
            WXComponent<?> component = componentClass
                    .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                    .newInstance(wxInstance, null, new BasicComponentData());
            ((ViewGroup) page.findViewById(android.R.id.content)).addView(component.createView());
            target = component;
        }
        instances.put(name, target);
        return target;
    }

    /**
     * ShadowCamera stores the info under id, so Camera.getNumberOfCameras and getCameraInfo report
     * it.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Reads the whole file and decodes it as UTF-8; a missing file throws and stops the run.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
