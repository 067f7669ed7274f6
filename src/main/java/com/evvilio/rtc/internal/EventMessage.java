/*
 * Turns one JSON event string into typed fields that the getters hand out. parse is the only way
 * the fields change; it reads eventCode as required and every other key as optional.
 */
package com.evvilio.rtc.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One event message of the native library: a JSON object whose keys are named after the getters.
 */
public class EventMessage {
    private int eventCode;
    private int reason;
    private String channelId;
    private String uid;
    /**
     * These start empty, so the getters give an empty list rather than null before any parse.
     */
    private List<String> joinedUid = new ArrayList<String>();
    private List<String> offlineUid = new ArrayList<String>();
    private String volumeInfos;
    private int totalVolume;
    private String videoUid;
    private int width;
    private int height;
    private String mediaType;

    public void parse(String msgData) throws JSONException {
        JSONObject json = new JSONObject(msgData);
        // getInt throws JSONException when eventCode is absent or cannot be read as an int.
        // Because it runs first, a failed parse leaves every field as the previous parse set it.
        eventCode = json.getInt("eventCode");
        // Absent keys fall back to 0 for numbers, null for strings and an empty list for arrays:
        // {"eventCode":3} parses to reason 0, uid null and an empty joinedUid.
        reason = json.optInt("reason");
        channelId = json.optString("channelId", null);
        uid = json.optString("uid", null);
        joinedUid = toList(json.optJSONArray("joinedUid"));
        offlineUid = toList(json.optJSONArray("offlineUid"));
        volumeInfos = json.optString("volumeInfos", null);
        totalVolume = json.optInt("totalVolume");
        videoUid = json.optString("videoUid", null);
        width = json.optInt("width");
        height = json.optInt("height");
        mediaType = json.optString("mediaType", null);
    }

    /**
     * A null array, which optJSONArray gives for an absent or non-array key, yields an empty list.
     */
    private static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    public int getEventCode() {
        return eventCode;
    }

    public int getReason() {
        return reason;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Returns the instance's own list, so a change by the caller shows in later calls until the
     * next parse replaces it.
     */
    public List<String> getJoinedUid() {
        return joinedUid;
    }

    public List<String> getOfflineUid() {
        return offlineUid;
    }

    public String getVolumeInfos() {
        return volumeInfos;
    }

    public int getTotalVolume() {
        return totalVolume;
    }

    public String getVideoUid() {
        return videoUid;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getMediaType() {
        return mediaType;
    }
}
