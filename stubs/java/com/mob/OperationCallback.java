// Stand-in for MobSDK's OperationCallback: the outcome of an SDK operation (never called here).
package com.mob;

public interface OperationCallback<T> {
}
