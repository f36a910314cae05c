// Stands in for the NetEase IM SDK: an IM account's name, avatar and extension ({"id": backend user id}).
package com.netease.nimlib.sdk.uinfo.model;

import java.util.Map;

public interface NimUserInfo {
    String getAccount();

    String getName();

    String getAvatar();

    Map<String, Object> getExtensionMap();
}
