// Stands in for the NetEase IM SDK: an attached video.
package com.netease.nimlib.sdk.msg.attachment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Duration, size and md5 are taken as given, not read from the file.
 */
public class VideoAttachment extends FileAttachment {
    private final long duration;
    private final int width;
    private final int height;

    public VideoAttachment(File file, long duration, int width, int height, String md5) {
        super(file);
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.md5 = md5;
    }

    public VideoAttachment(JSONObject json) {
        super(json);
        duration = json.optLong("duration");
        width = json.optInt("width");
        height = json.optInt("height");
    }

    /** Length in ms. */
    public long getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    protected void putJson(JSONObject json) throws JSONException {
        json.put("duration", duration).put("width", width).put("height", height);
    }
}
