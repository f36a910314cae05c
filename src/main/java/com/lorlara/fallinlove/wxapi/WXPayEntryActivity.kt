/*
 * Receives WeChat payment callbacks through the same handleIntent flow used at creation and on
 * each new intent. onResp closes the activity and, for a payment response, posts a PayResult on
 * RxBus that carries success, a message and, on success, a number read from extData.
 */
package com.lorlara.fallinlove.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorlara.common.bus.RxBus
import com.lorlara.common.util.PayResult
import com.lorlara.fallinlove.R
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        // finish only marks the activity for closing. The rest of this method still runs and posts
        // the result.
        finish()
        // type 5: pay response
        if (resp?.type == 5) {
            (resp as? PayResp)?.let {
                when (it.errCode) {
                    BaseResp.ErrCode.ERR_OK -> {
                        // On success, extData must hold a decimal integer string, because toInt
                        // throws on anything else.
                        RxBus.post(
                            PayResult(
                                true,
                                getString(R.string.pay_success),
                                it.extData.toInt()
                            )
                        )
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        // The SDK's errStr is used when present. Otherwise the message falls back
                        // to a string resource.
                        RxBus.post(PayResult(false, it.errStr ?: getString(R.string.user_cancel)))
                    }
                    else -> {
                        RxBus.post(PayResult(false, it.errStr ?: getString(R.string.pay_failed)))
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns the newest one.
        setIntent(intent)
        api.handleIntent(intent, this)
    }
}
