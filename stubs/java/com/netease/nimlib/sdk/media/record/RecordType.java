// Stands in for the NetEase IM SDK: the recording format.
package com.netease.nimlib.sdk.media.record;

public enum RecordType {
    AAC
}
