// Stands in for the NetEase IM SDK: user info as the server's im/user gives it.
package com.netease.nimlib.sdk.impl;

import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads account, name, avatar and ext entries from one im/user reply; a missing name or avatar
 * becomes an empty string.
 */
class User implements NimUserInfo {
    private final String account;
    private final String name;
    private final String avatar;
    private final Map<String, Object> extensionMap = new HashMap<>();

    User(JSONObject json) throws JSONException {
        account = json.getString("accid");
        name = json.optString("name");
        avatar = json.optString("avatar");
        JSONObject ext = json.optJSONObject("ext");
        if (ext != null) {
            for (Iterator<String> keys = ext.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extensionMap.put(key, ext.get(key));
            }
        }
    }

    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    @Override
    public Map<String, Object> getExtensionMap() {
        return extensionMap;
    }
}
