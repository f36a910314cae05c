// Stand-in for Matisse's SingleMediaScanner: has the media scanner index one file.
package com.zhihu.matisse.internal.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

public class SingleMediaScanner {

    public interface ScanListener {
        void onScanFinish();
    }

    public SingleMediaScanner(Context context, String path, ScanListener listener) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, (scannedPath, uri) -> {
            if (listener != null) listener.onScanFinish();
        });
    }
}
