// Stand-in for Aliyun face verification (ZIMFacade), a face-check service: there is no camera
// check here, so every verify fails (on the main thread) with a code other than 1000.
package com.aliyun.aliyunface.api;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class ZIMFacade {

    private static final int CODE_FAILED = 1001;

    ZIMFacade() {
    }

    public static void install(Context context) {
    }

    /** The device facts the server asks a verification for. */
    public static String getMetaInfos(Context context) {
        try {
            return new JSONObject()
                    .put("deviceType", "android")
                    .put("deviceModel", Build.MODEL)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void verify(String certifyId, boolean useMsgBox, ZIMCallback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.response(new ZIMResponse(CODE_FAILED, "face verification is not available on this device")));
    }
}
