// Stands in for the NetEase IM SDK: records voice messages (AAC) with Android's MediaRecorder.
package com.netease.nimlib.sdk.media.record;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.UUID;

public class AudioRecorder {
    /** Shorter recordings fail. */
    private static final long MIN_LENGTH_MS = 1000;

    private final Context context;
    private final RecordType recordType;
    private final int maxDuration;
    private final IAudioRecordCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable maxTimeReached;
    private MediaRecorder recorder;
    private File file;
    private long startTime;

    /** maxDuration in seconds. */
    public AudioRecorder(Context context, RecordType recordType, int maxDuration, IAudioRecordCallback callback) {
        this.context = context.getApplicationContext();
        this.recordType = recordType;
        this.maxDuration = maxDuration;
        this.callback = callback;
        maxTimeReached = () -> callback.onRecordReachedMaxTime(maxDuration);
    }

    public void startRecord() {
        if (recorder != null) {
            return;
        }
        callback.onRecordReady();
        file = new File(new File(context.getCacheDir(), "nim/audio"), UUID.randomUUID() + ".aac");
        file.getParentFile().mkdirs();
        recorder = new MediaRecorder();
        try {
            // made here too, so that a recorder which writes nothing still leaves the (empty) clip
            file.createNewFile();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getPath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            stop();
            file.delete();
            callback.onRecordFail();
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        callback.onRecordStart(file, recordType);
        handler.postDelayed(maxTimeReached, maxDuration * 1000L);
    }

    /** Ends the recording: cancelled, or reported as a success when long enough. */
    public void completeRecord(boolean cancel) {
        if (recorder == null) {
            return;
        }
        long length = stop();
        if (cancel) {
            file.delete();
            callback.onRecordCancel();
        } else {
            report(length);
        }
    }

    /** Ends the recording at the maximum length (duration in seconds). */
    public void handleEndRecord(boolean isSuccess, int duration) {
        if (recorder == null) {
            return;
        }
        long length = Math.min(stop(), duration * 1000L);
        if (isSuccess) {
            report(length);
        } else {
            file.delete();
            callback.onRecordFail();
        }
    }

    public void destroyAudioRecorder() {
        if (recorder != null) {
            stop();
            file.delete();
        }
    }

    private void report(long length) {
        if (length < MIN_LENGTH_MS) {
            file.delete();
            callback.onRecordFail();
        } else {
            callback.onRecordSuccess(file, length, recordType);
        }
    }

    /** Stops and releases the recorder; the recorded length in ms, or -1 when nothing was recorded. */
    private long stop() {
        handler.removeCallbacks(maxTimeReached);
        long length = SystemClock.elapsedRealtime() - startTime;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            length = -1;
        }
        recorder.release();
        recorder = null;
        return length;
    }
}
