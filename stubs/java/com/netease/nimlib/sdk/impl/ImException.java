// Stands in for the NetEase IM SDK: a refusal by the IM server, with its code.
package com.netease.nimlib.sdk.impl;

public class ImException extends Exception {
    public final int code;

    public ImException(int code, String message) {
        super(message);
        this.code = code;
    }
}
