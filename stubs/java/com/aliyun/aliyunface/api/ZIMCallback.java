// Stand-in for Aliyun face verification's ZIMCallback: receives the outcome of verify.
package com.aliyun.aliyunface.api;

public interface ZIMCallback {

    boolean response(ZIMResponse response);
}
