// Stands in for the NetEase IM SDK: the options NIMClient.init takes.
package com.netease.nimlib.sdk;

public class SDKOptions {
    public ServerAddresses serverConfig;
}
