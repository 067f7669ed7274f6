/*
 * Exposes two Weex JS methods, run on the UI thread, that route audio to the loudspeaker or the
 * earpiece through the hosting Activity's AudioManager, then report "success" to the JS callback.
 */
package com.synerel.testmodule;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class AudioModule extends WXModule {

    @JSMethod(uiThread = true)
    public void switchSpeakerphoneOn(JSCallback jsCallback) { //扬声器

        // The context is cast to Activity, so a non-Activity context throws ClassCastException
        // here.
        AudioManager audioManager = (AudioManager) ((Activity)(mWXSDKInstance.getContext())).getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        jsCallback.invoke("success");
    }

    @JSMethod(uiThread = true)
    public void switchReceiver(JSCallback jsCallback) {
        AudioManager audioManager = (AudioManager) ((Activity)mWXSDKInstance.getContext()).getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        jsCallback.invoke("success");

    }
}
