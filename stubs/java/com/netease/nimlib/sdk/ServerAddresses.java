// Stands in for the NetEase IM SDK: where the IM server is.
package com.netease.nimlib.sdk;

public class ServerAddresses {
    /** The IM server's base URL, ending in "/". */
    public String defaultLink;
}
