// Stands in for the NetEase IM SDK: IM login and logout.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.AbortableFuture;

public interface AuthService {
    /** Succeeds when the server knows the account and token; receiving starts then. */
    AbortableFuture<LoginInfo> login(LoginInfo info);

    void logout();
}
