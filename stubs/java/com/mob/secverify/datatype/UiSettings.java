// Stand-in for SecVerify's UiSettings: the look of the one-tap login page (never shown here).
package com.mob.secverify.datatype;

public class UiSettings {

    private UiSettings() {
    }

    public static class Builder {

        public Builder setCheckboxDefaultState(boolean checked) {
            return this;
        }

        public Builder setLoginBtnImgId(int resId) {
            return this;
        }

        public Builder setAgreementColorId(int resId) {
            return this;
        }

        public Builder setCheckboxHidden(boolean hidden) {
            return this;
        }

        public UiSettings build() {
            return new UiSettings();
        }
    }
}
