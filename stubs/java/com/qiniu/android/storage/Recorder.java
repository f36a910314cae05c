// Stand-in for Qiniu's Recorder: where resumable uploads keep their progress. This stand-in
// uploads each file in one request, so nothing is recorded.
package com.qiniu.android.storage;

public interface Recorder {
}
