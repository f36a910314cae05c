// Stands in for the NetEase IM SDK: an observer of SDK events, registered and unregistered by identity.
package com.netease.nimlib.sdk;

import java.io.Serializable;

public interface Observer<T> extends Serializable {
    void onEvent(T t);
}
