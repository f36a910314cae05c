// Stand-in for MobSDK, a sign-in service's core: records nothing.
package com.mob;

public class MobSDK {

    public static void submitPolicyGrantResult(boolean granted, OperationCallback<Void> callback) {
    }
}
