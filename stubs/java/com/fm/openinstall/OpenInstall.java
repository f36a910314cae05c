// Stand-in for OpenInstall, an install-attribution service: there is no attribution here, so an
// install has no parameters; a launch Intent whose link carries query parameters is a wake-up,
// and those parameters are its data.
package com.fm.openinstall;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class OpenInstall {

    public static void init(Context context) {
    }

    /** Calls back (on the main thread) with no data. */
    public static void getInstall(AppInstallAdapter adapter) {
        new Handler(Looper.getMainLooper()).post(() -> adapter.onInstall(new AppData(null)));
    }

    /** Calls back (on the main thread) only for a link with query parameters, as JSON data. */
    public static void getWakeUp(Intent intent, AppWakeUpAdapter adapter) {
        Uri link = intent == null ? null : intent.getData();
        if (link == null || !link.isHierarchical() || link.getQueryParameterNames().isEmpty()) return;
        Map<String, String> params = new HashMap<>();
        for (String name : link.getQueryParameterNames()) params.put(name, link.getQueryParameter(name));
        String data = new JSONObject(params).toString();
        new Handler(Looper.getMainLooper()).post(() -> adapter.onWakeUp(new AppData(data)));
    }
}
