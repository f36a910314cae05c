// Stand-in for SecVerify's VerifyResultCallback: the handlers of a one-tap login.
package com.mob.secverify;

import com.mob.secverify.datatype.VerifyResult;

public interface VerifyResultCallback {

    void initCallback(VerifyCallCallback callback);

    interface OtherLoginCallback {
        void handle();
    }

    interface CancelCallback {
        void handle();
    }

    /** No login page is shown in this stand-in, so "other login" and cancel never happen. */
    class VerifyCallCallback extends ResultCallback.Callback<VerifyResult> {

        public void onOtherLogin(OtherLoginCallback callback) {
        }

        public void onCancel(CancelCallback callback) {
        }
    }
}
