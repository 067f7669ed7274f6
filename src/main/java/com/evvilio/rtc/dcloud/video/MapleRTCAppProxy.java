/*
 * On application start, registers the Weex module and view component under their script names,
 * then initialises the shared manager.
 */
package com.evvilio.rtc.dcloud.video;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import io.dcloud.weex.AppHookProxy;

public class MapleRTCAppProxy implements AppHookProxy {

    @Override
    public void onCreate(Application application) {

        try {
            WXSDKEngine.registerModule("LM-mapleRTC", MapleRTCModule.class);
            WXSDKEngine.registerComponent("LM-mapleRTCView", MapleRTCComponent.class);
        } catch (WXException e) {

            // A failed registration is only printed, so the manager is still initialised below.
            e.printStackTrace();

        }

        MapleRTCManager.getInstance().init(application);

    }

}
