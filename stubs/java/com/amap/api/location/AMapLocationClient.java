// Stand-in for AMap's AMapLocationClient, a location service: each startLocation reports, on the
// main thread, the device's last known fix from Android's LocationManager (GPS, then network), or
// an error when there is no permission or no fix.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {

    /** The error code of a failed fix: no location source could be used. */
    private static final int ERROR_NO_FIX = 13;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable report = this::report;
    private final LocationManager locationManager;
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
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

    /** Stops the client for good and lets go of its listener. */
    public void onDestroy() {
        main.removeCallbacks(report);
        listener = null;
    }

    private void report() {
        if (listener == null) return;
        Location fix = null;
        try {
            fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix == null) fix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException noPermission) {
            // no location permission: no fix
        }
        listener.onLocationChanged(fix == null
                ? new AMapLocation(ERROR_NO_FIX, "定位失败：此设备上没有可用的定位服务", 0, 0)
                : new AMapLocation(0, "", fix.getLatitude(), fix.getLongitude()));
    }
}
