/*
 * Stand-in for the uni-app host: the start hook that the host calls for each plug-in's hooksClass.
 */
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
