// Stand-in for OpenInstall, an install-attribution service: there is no attribution here, so an
// install has no parameters and no Intent is a wake-up.
package com.fm.openinstall;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

public class OpenInstall {

    public static void init(Context context) {
    }

    /** Calls back (on the main thread) with no data. */
    public static void getInstall(AppInstallAdapter adapter) {
        new Handler(Looper.getMainLooper()).post(() -> adapter.onInstall(new AppData(null)));
    }

    /** A wake-up calls back only for an attribution link; there are none here. */
    public static void getWakeUp(Intent intent, AppWakeUpAdapter adapter) {
    }
}
