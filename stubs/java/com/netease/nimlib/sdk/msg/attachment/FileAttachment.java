// Stands in for the NetEase IM SDK: an attached file, local until uploaded, then at its URL.
package com.netease.nimlib.sdk.msg.attachment;

import com.netease.nimlib.sdk.impl.NimCore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class FileAttachment implements MsgAttachment {
    protected String path;
    protected long size;
    protected String md5;
    protected String url;
    protected String extension;

    /** A local file to send. */
    protected FileAttachment(File file) {
        path = file.getPath();
        size = file.length();
        String name = file.getName();
        extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : null;
    }

    /** A file from a message's attach JSON. */
    protected FileAttachment(JSONObject json) {
        url = json.optString("url", null);
        md5 = json.optString("md5", null);
        size = json.optLong("size");
        extension = json.optString("ext", null);
    }

    /** The local file, or null when it is not on this device (yet). */
    public String getPath() {
        if (path != null && new File(path).exists()) {
            return path;
        }
        return existing(getPathForSave());
    }

    /** Where a download of the file goes. */
    public String getPathForSave() {
        return url == null ? null : NimCore.INSTANCE.file(url.substring(url.lastIndexOf('/') + 1)).getPath();
    }

    /** The downloaded thumbnail, or null. */
    public String getThumbPath() {
        return existing(getThumbPathForSave());
    }

    public String getThumbPathForSave() {
        return url == null ? null : NimCore.INSTANCE.file("thumb_" + url.substring(url.lastIndexOf('/') + 1)).getPath();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toJson(boolean send) {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url).put("md5", md5).put("size", size).put("ext", extension);
            putJson(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /** The fields of a subclass. */
    protected void putJson(JSONObject json) throws JSONException {
    }

    private static String existing(String path) {
        return path != null && new File(path).exists() ? path : null;
    }
}
