// Stands in for the NetEase IM SDK: user info of IM accounts, from the server's im/user.
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.List;

public interface UserService {
    /** Fetches the accounts' info from the server and keeps it. */
    InvocationFuture<List<NimUserInfo>> fetchUserInfo(List<String> accounts);

    /** The kept info, or null when it was not fetched yet. */
    NimUserInfo getUserInfo(String account);
}
