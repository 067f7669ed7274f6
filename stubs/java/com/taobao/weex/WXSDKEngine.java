/*
 * Stand-in for the uni-app host (Weex runtime): a plain registry of the modules and components a
 * plug-in registers, so that the host can look them up by name.
 */
package com.taobao.weex;

import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import java.util.LinkedHashMap;
import java.util.Map;

public class WXSDKEngine {

    private static final Map<String, Class<? extends WXModule>> modules = new LinkedHashMap<>();
    private static final Map<String, Class<? extends WXComponent>> components = new LinkedHashMap<>();

    public static void registerModule(String name, Class<? extends WXModule> moduleClass) throws WXException {
        if (name == null || moduleClass == null) {
            throw new WXException("module name and class are required");
        }
        modules.put(name, moduleClass);
    }

    public static void registerComponent(String type, Class<? extends WXComponent> componentClass) throws WXException {
        if (type == null || componentClass == null) {
            throw new WXException("component type and class are required");
        }
        components.put(type, componentClass);
    }

    public static Class<? extends WXModule> getModule(String name) {
        return modules.get(name);
    }

    public static Class<? extends WXComponent> getComponent(String type) {
        return components.get(type);
    }

    public static abstract class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
