// Stand-in for AMap's AMapLocationClientOption: the settings of a location request.
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationPurpose {
        SignIn
    }

    /**
     * AMap's enum also has Battery_Saving and Device_Sensors; this stub keeps only Hight_Accuracy.
     */
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    private boolean mockEnable;
    private AMapLocationPurpose locationPurpose;
    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;

    public boolean isMockEnable() {
        return mockEnable;
    }

    public void setMockEnable(boolean mockEnable) {
        this.mockEnable = mockEnable;
    }

    public AMapLocationPurpose getLocationPurpose() {
        return locationPurpose;
    }

    public void setLocationPurpose(AMapLocationPurpose locationPurpose) {
        this.locationPurpose = locationPurpose;
    }

    public AMapLocationMode getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
    }
}
