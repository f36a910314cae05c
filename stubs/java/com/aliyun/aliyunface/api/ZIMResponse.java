// Stand-in for Aliyun face verification's ZIMResponse: the outcome; code 1000 means verified.
package com.aliyun.aliyunface.api;

public class ZIMResponse {

    public int code;
    public String reason;

    public ZIMResponse(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}
