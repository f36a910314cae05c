// Stands in for the NetEase IM SDK: an attached voice recording.
package com.netease.nimlib.sdk.msg.attachment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class AudioAttachment extends FileAttachment {
    private final long duration;

    public AudioAttachment(File file, long duration) {
        super(file);
        this.duration = duration;
    }

    public AudioAttachment(JSONObject json) {
        super(json);
        duration = json.optLong("duration");
    }

    /** Length in ms. */
    public long getDuration() {
        return duration;
    }

    @Override
    protected void putJson(JSONObject json) throws JSONException {
        json.put("duration", duration);
    }
}
