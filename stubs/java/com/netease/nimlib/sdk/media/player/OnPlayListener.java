// Stands in for the NetEase IM SDK: what AudioPlayer reports, on the main thread.
package com.netease.nimlib.sdk.media.player;

public interface OnPlayListener {
    void onPrepared();

    void onCompletion();

    /** Stopped before the end. */
    void onInterrupt();

    void onError(String error);

    /** Position in ms, while playing. */
    void onPlaying(long curPosition);
}
