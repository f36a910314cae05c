// Stands in for the NetEase IM SDK: what AudioRecorder reports, on the main thread.
package com.netease.nimlib.sdk.media.record;

import java.io.File;

public interface IAudioRecordCallback {
    void onRecordReady();

    void onRecordStart(File audioFile, RecordType recordType);

    /** audioLength in ms. */
    void onRecordSuccess(File audioFile, long audioLength, RecordType recordType);

    void onRecordFail();

    void onRecordCancel();

    /** The maximum length (seconds) is reached; the caller ends the recording with handleEndRecord. */
    void onRecordReachedMaxTime(int maxTime);
}
