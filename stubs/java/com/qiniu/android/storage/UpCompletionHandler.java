// Stand-in for Qiniu's UpCompletionHandler: called on the main thread when an upload ends.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {

    /** res is the server's JSON reply, null when the upload did not get one. */
    void complete(String key, ResponseInfo info, JSONObject res);
}
