// Stand-in for OpenInstall's AppData: the parameters carried by an install or a wake-up.
package com.fm.openinstall.model;

public class AppData {

    private final String data;

    public AppData(String data) {
        this.data = data;
    }

    /** The custom parameters as JSON text; null when there are none. */
    public String getData() {
        return data;
    }
}
