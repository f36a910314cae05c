// Stand-in for the Alipay pay SDK's PayTask, a billing service: no payment can be made here, so
// every order ends unpaid (resultStatus 4000, never 9000).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Blocks like the real call: run it off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("memo", "支付未完成：此设备不支持支付宝支付");
        result.put("result", "");
        return result;
    }
}
