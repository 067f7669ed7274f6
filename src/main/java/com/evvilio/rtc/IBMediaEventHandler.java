/*
 * Gives every engine callback an empty default body, so a handler subclass overrides only the
 * events it cares about. These cover join success and failure, connection loss, leaving, being
 * kicked out, remote frame size, volume, users joining or going offline, permission results,
 * warnings, errors, and media start and stop.
 */
package com.evvilio.rtc;

import java.util.List;

public abstract class IBMediaEventHandler {

    /**
     * 加入传指定频道成功的回调
     *
     * @param channelId 当前所加入的频道名
     * @param uid       自己的ID
     */
    public void onJoinChannelSuccess(String channelId, String uid) {
    }

    /**
     * 加入传指定频道失败的回调
     */
    public void onJoinChannelFailed(int reason) {
    }

    /**
     * 网络掉线的回调
     */
    public void onConnectionLost() {
    }

    /**
     * 离开频道的回调
     *
     * @param reason 离开频道的状态码
     */
    public void onLeaveChannel(int reason) {
    }

    /**
     * 踢出频道的回调
     *
     * @param reason 踢出频道的理由
     */
    public void onForceKickOutChannel(int reason) {
    }

    public void onFirstRemoteVideoFrameSizeChanged(String uid, int width, int height) {
    }

    /**
     * 返回当前频道中多个成员的活动情况
     */
    public void onAudioVolumeIndication(String volumeInfo, int totalVolume) {
    }

    /**
     * User IDs arrive as a list, so one call may report several users at once.
     */
    public void onUserJoinedNotice(List<String> uids) {
    }

    public void onUserOfflineNotice(List<String> uids) {
    }

    public void onPermissionDenied() {

    }

    public void onPermissionGranted() {

    }

    public void onWarning(int warn) {
    }

    public void onError(int err) {
    }

    public void onMediaStop(String url) {
    }

    public void onMediaStart(String url) {
    }

}
