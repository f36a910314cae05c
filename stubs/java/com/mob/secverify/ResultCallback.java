// Stand-in for SecVerify's ResultCallback: the caller registers its handlers in initCallback.
package com.mob.secverify;

import com.mob.secverify.exception.VerifyException;

public interface ResultCallback<T> {

    void initCallback(Callback<T> callback);

    interface CompleteCallback<T> {
        void handle(T result);
    }

    interface ErrorCallback {
        void handle(VerifyException e);
    }

    /** Only the failure handler is kept: nothing completes in this stand-in. */
    class Callback<T> {

        ErrorCallback failure;

        public void onComplete(CompleteCallback<T> callback) {
        }

        public void onFailure(ErrorCallback callback) {
            failure = callback;
        }
    }
}
