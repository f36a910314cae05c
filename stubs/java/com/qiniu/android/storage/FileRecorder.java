// Stand-in for Qiniu's FileRecorder: a Recorder in a folder, which it makes if missing.
package com.qiniu.android.storage;

import java.io.File;
import java.io.IOException;

public final class FileRecorder implements Recorder {

    public FileRecorder(String directory) throws IOException {
        File dir = new File(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
    }
}
