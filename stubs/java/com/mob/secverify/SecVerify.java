// Stand-in for Mob SecVerify, a carrier one-tap login service: it cannot reach a carrier here, so
// every verify and preVerify fails (on the main thread) and the caller takes its other path.
package com.mob.secverify;

import android.os.Handler;
import android.os.Looper;

import com.mob.secverify.datatype.UiSettings;
import com.mob.secverify.exception.VerifyException;

public class SecVerify {

    private static final String NO_CARRIER = "一键登录不可用：无法连接运营商";

    public static void verify(VerifyResultCallback callback) {
        VerifyResultCallback.VerifyCallCallback handlers = new VerifyResultCallback.VerifyCallCallback();
        callback.initCallback(handlers);
        fail(handlers);
    }

    public static void preVerify(ResultCallback<Void> callback) {
        ResultCallback.Callback<Void> handlers = new ResultCallback.Callback<>();
        callback.initCallback(handlers);
        fail(handlers);
    }

    public static void setUiSettings(UiSettings settings) {
    }

    private static void fail(ResultCallback.Callback<?> handlers) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (handlers.failure != null) handlers.failure.handle(new VerifyException(NO_CARRIER));
        });
    }
}
