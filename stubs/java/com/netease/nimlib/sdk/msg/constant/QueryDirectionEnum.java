// Stands in for the NetEase IM SDK: which way a history query pages (the server pages back in time).
package com.netease.nimlib.sdk.msg.constant;

public enum QueryDirectionEnum {
    QUERY_OLD
}
