// Stand-in for AMap's AMapLocationClient, a location service: no fix can be had here, so each
// startLocation reports an error to the listener on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {

    /** The error code of a failed fix: no location source could be used. */
    private static final int ERROR_NO_FIX = 13;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable report = this::report;
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        main.removeCallbacks(report);
        main.post(report);
    }

    public void stopLocation() {
        main.removeCallbacks(report);
    }

    private void report() {
        if (listener != null) {
            listener.onLocationChanged(new AMapLocation(ERROR_NO_FIX, "定位失败：此设备上没有可用的定位服务", 0, 0));
        }
    }
}
