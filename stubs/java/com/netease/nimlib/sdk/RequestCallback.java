// Stands in for the NetEase IM SDK: the outcome of a request, delivered on the main thread.
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T param);

    /** The server refused the request with this code. */
    void onFailed(int code);

    /** The request did not reach the server, or its reply could not be read. */
    void onException(Throwable exception);
}
