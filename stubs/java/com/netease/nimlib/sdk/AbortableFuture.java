// Stands in for the NetEase IM SDK: a request whose outcome can be dropped.
package com.netease.nimlib.sdk;

public interface AbortableFuture<T> extends InvocationFuture<T> {
    boolean abort();
}
