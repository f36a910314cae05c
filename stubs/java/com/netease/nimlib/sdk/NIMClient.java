// Stands in for the NetEase IM SDK: its entry point, backed by the IM paths of the app's backend.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.impl.NimCore;

public class NIMClient {

    /** Sets the server up; with a LoginInfo the account is logged in at once. */
    public static void init(Context context, LoginInfo info, SDKOptions options) {
        NimCore.INSTANCE.init(context, options.serverConfig.defaultLink);
        if (info != null) {
            NimCore.INSTANCE.login(info);
        }
    }

    /** AuthService, MsgService, MsgServiceObserve or UserService. */
    public static <T> T getService(Class<T> clazz) {
        return clazz.cast(NimCore.INSTANCE);
    }
}
