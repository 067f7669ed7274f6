/*
 * Stand-in for the uni-app host (Weex runtime): base of script modules; the host sets the page
 * instance before calling a module's methods.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
