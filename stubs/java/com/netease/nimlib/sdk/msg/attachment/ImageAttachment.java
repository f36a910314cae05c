// Stands in for the NetEase IM SDK: an attached picture.
package com.netease.nimlib.sdk.msg.attachment;

import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Size comes from a bounds-only decode; a failed decode's negative width or height becomes 0.
 */
public class ImageAttachment extends FileAttachment {
    private int width;
    private int height;

    public ImageAttachment(File file) {
        super(file);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        width = Math.max(options.outWidth, 0);
        height = Math.max(options.outHeight, 0);
    }

    public ImageAttachment(JSONObject json) {
        super(json);
        width = json.optInt("width");
        height = json.optInt("height");
    }

    /** The server keeps no thumbnails: the picture itself. */
    public String getThumbUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    protected void putJson(JSONObject json) throws JSONException {
        json.put("width", width).put("height", height);
    }
}
