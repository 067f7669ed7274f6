/*
 * The component is built by reflection from the class registered under LM-mapleRTCView, with no
 * parent container. Its view is created before the SDK is initialized and alice joins room-1, so
 * every test starts inside a channel. The tests count the view's children, one per bound video,
 * and compare the Recorder's status sequence.
 */
package com.evvilio.rtc.dcloud.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;

import com.evvilio.rtc.RtcTestSupport;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.Before;
import org.junit.Test;
import org.webrtc.SurfaceViewRenderer;

/** The jobs of the view component LM-mapleRTCView. */
public class MapleRTCComponentTest extends RtcTestSupport {

    private MapleRTCComponent component;
    private MapleRTCVideoView view;

    @Before
    public void createComponent() throws Exception {
        component = (MapleRTCComponent) WXSDKEngine.getComponent("LM-mapleRTCView")
                .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                .newInstance(wxInstance, null, new BasicComponentData());
        view = component.createView();
        initialize();
        module.joinChannel(json("{\"channelId\":\"room-1\",\"userId\":\"alice\"}"), new Recorder());
    }

    @Test
    public void localAndRemoteViewsAttachAndLeaveDetachesThem() {
        Recorder result = new Recorder();
        component.setupLocalVideo(json("{\"enabled\":true}"), result);
        component.setupRemoteVideo(json("{\"enabled\":true,\"userId\":\"bob\"}"), result);
        assertEquals(2, view.getChildCount());
        assertTrue(view.getChildAt(0) instanceof SurfaceViewRenderer);
        component.muteRemoteVideoStream(json("{\"userId\":\"bob\",\"muted\":false}"), result);
        // carol has no remote view, so this second form fails, while the first succeeds for bob.
        component.muteRemoteVideoStream2(json("{\"userId\":\"carol\",\"muted\":false}"), result);

        component.leaveChannel(result);
        assertEquals(0, view.getChildCount());
        // The results follow call order: local, remote, mute bob, mute carol, leave.
        assertEquals("[true, true, true, false, true]", statuses(result));
    }

    @Test
    public void setZOrderOnTopMovesAKnownViewToTheTop() {
        Recorder result = new Recorder();
        component.setupRemoteVideo(json("{\"enabled\":true,\"userId\":\"bob\"}"), result);
        SurfaceView bob = (SurfaceView) view.getChildAt(0);
        component.setupLocalVideo(json("{\"enabled\":true}"), result);
        component.setZOrderOnTop(json("{\"uid\":\"bob\",\"enabled\":true}"), result);
        // bob was added first, at index 0; moving him on top puts him last, after the local view.
        assertSame(bob, view.getChildAt(1));
        // An unknown uid still reports true.
        component.setZOrderOnTop(json("{\"uid\":\"nobody\",\"enabled\":true}"), result);
        assertEquals("[true, true, true]", statuses(result));
    }

    @Test
    public void viewsNeedAnEngine() throws Exception {
        component.leaveChannel(new Recorder());
        // With the manager singleton gone, neither call below adds a view or answers at all.
        setStatic(MapleRTCManager.class, "instance", null);
        Recorder result = new Recorder();
        component.setupLocalVideo(json("{\"enabled\":true}"), result);
        component.startPlayMedia(json("{\"path\":\"examples/ring.wav\"}"), result);
        assertEquals(0, view.getChildCount());
        assertTrue(result.results.isEmpty());
    }

    @Test
    public void propsBindTheRemoteUser() {
        Recorder result = new Recorder();
        component.getViewBindedUid(result);
        // No uid is bound before the props set one.
        assertNull(result.last().getString("userId"));
        component.setUid("bob");
        // Setting the uid prop and then enabling remote video binds one view for bob; disabling it
        // removes that view.
        component.enableRemoteVideo(true);
        assertEquals(1, view.getChildCount());
        component.getViewBindedUid(result);
        assertEquals("bob", result.last().getString("userId"));
        component.enableRemoteVideo(false);
        assertEquals(0, view.getChildCount());
    }
}
