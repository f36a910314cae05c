// Stands in for the NetEase IM SDK: a request run on a background thread, its callback on the main thread.
package com.netease.nimlib.sdk.impl;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.RequestCallback;

/**
 * Runs work on NimCore.IO at once and gives the callback one outcome on the main thread; abort
 * just drops that callback, whereas the SDK cancels the transfer.
 */
public class Task<T> implements AbortableFuture<T> {
    public interface Work<T> {
        T run() throws Exception;
    }

    private RequestCallback<T> callback;
    private boolean done;
    private boolean delivered;
    private boolean aborted;
    private T result;
    private Throwable error;

    public Task(Work<T> work) {
        NimCore.IO.execute(() -> {
            T result = null;
            Throwable error = null;
            try {
                result = work.run();
            } catch (Throwable e) {
                error = e;
            }
            finish(result, error);
        });
    }

    private synchronized void finish(T result, Throwable error) {
        this.result = result;
        this.error = error;
        done = true;
        NimCore.MAIN.post(this::deliver);
    }

    @Override
    public synchronized void setCallback(RequestCallback<T> callback) {
        this.callback = callback;
        NimCore.MAIN.post(this::deliver);
    }

    @Override
    public synchronized boolean abort() {
        aborted = true;
        return !done;
    }

    private void deliver() {
        RequestCallback<T> callback;
        synchronized (this) {
            if (!done || this.callback == null || delivered || aborted) {
                return;
            }
            delivered = true;
            callback = this.callback;
        }
        if (error instanceof ImException) {
            callback.onFailed(((ImException) error).code);
        } else if (error != null) {
            callback.onException(error);
        } else {
            callback.onSuccess(result);
        }
    }
}
