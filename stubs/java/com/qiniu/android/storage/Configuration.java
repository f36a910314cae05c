// Stand-in for Qiniu's Configuration: the upload manager's settings. Uploads here go in one
// request, so the resume recorder is accepted and not used.
package com.qiniu.android.storage;

public final class Configuration {

    private Configuration() {
    }

    public static class Builder {

        public Builder recorder(Recorder recorder, KeyGenerator keyGenerator) {
            return this;
        }

        public Configuration build() {
            return new Configuration();
        }
    }
}
