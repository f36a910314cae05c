// Stand-in for Qiniu's UpCancellationSignal: asked before the upload starts.
package com.qiniu.android.storage;

public interface UpCancellationSignal {

    boolean isCancelled();
}
