package com.lorlara.common.util

import android.content.Context
import com.lorlara.common.extension.toast
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 第三方登录
 */
object ThirdLoginUtils {

    /** WeChat login: the answer reaches WXEntryActivity, which posts a ThirdLoginEvent. */
    fun wxLogin(context: Context) {
        val api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
        api.registerApp("YOUR_WECHAT_APP_ID")
        if (!api.isWXAppInstalled) {
            toast("请先安装微信")
            return
        }
        api.sendReq(SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "auth"
        })
    }
}

/** The WeChat login's answer: the code to log in with on success. */
class ThirdLoginEvent(val success: Boolean, val code: String)
