/*
 * Receives WeChat login callbacks. Both onCreate and onNewIntent pass the current intent to the
 * SDK's handleIntent, which calls back into onReq or onResp. onResp turns an authorization
 * response into a ThirdLoginEvent on RxBus and then closes the activity.
 */
package com.lorlara.fallinlove.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorlara.common.bus.RxBus
import com.lorlara.common.extension.toast
import com.lorlara.common.util.ThirdLoginEvent
import com.lorlara.fallinlove.R
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信授权登录
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // api must be set here, before handleIntent and before any later onNewIntent uses this
        // lateinit field.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {

    }

    override fun onResp(resp: BaseResp?) {
        // type 1: auth (login) response
        if (resp?.type == ConstantsAPI.COMMAND_SENDAUTH) {
            val wxResponse = (resp as? SendAuth.Resp)
            wxResponse?.let {
                when (it.errCode) {
                    BaseResp.ErrCode.ERR_OK -> {
                        // A success whose state is not "auth" posts no event, but the activity
                        // still finishes.
                        if (it.state == "auth") {
                            RxBus.post(ThirdLoginEvent(true, it.code))
                        }
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        // Cancel and other errors post a failed event with an empty code, then
                        // show a toast.
                        RxBus.post(ThirdLoginEvent(false, ""))
                        toast(R.string.third_login_cancel)
                    }
                    else -> {
                        RxBus.post(ThirdLoginEvent(false, ""))
                        toast(R.string.third_login_failure)
                    }
                }
            }
        }
        // Runs for every response, including a null one or one of another type, so the activity
        // never stays open.
        finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns the newest one.
        setIntent(intent)
        api.handleIntent(intent, this)
    }
}
