// Stand-in for Qiniu's KeyGenerator: names the resume record of an upload.
package com.qiniu.android.storage;

import java.io.File;

public interface KeyGenerator {

    String gen(String key, File file);
}
