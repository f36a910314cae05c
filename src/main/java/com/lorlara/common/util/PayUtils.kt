package com.lorlara.common.util

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.lorlara.common.bus.RxBus
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * 支付
 */
object PayUtils {

    /**
     * Alipay: runs the order string through the Alipay SDK; resultStatus 9000 is paid. Callers
     * name the callbacks success/error or onSuccess/onFail.
     */
    fun aliPay(
        activity: Activity,
        authInfo: String,
        success: (() -> Unit)? = null,
        error: ((String) -> Unit)? = null,
        onSuccess: (() -> Unit)? = null,
        onFail: ((String) -> Unit)? = null
    ) {
        Observable.fromCallable { PayTask(activity).payV2(authInfo, true) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it["resultStatus"] == "9000") {
                    (success ?: onSuccess)?.invoke()
                } else {
                    (error ?: onFail)?.invoke(it["memo"].takeUnless { memo -> memo.isNullOrEmpty() } ?: "支付失败")
                }
            }) { (error ?: onFail)?.invoke(it.message ?: "支付失败") }
    }

    /**
     * WeChat pay: the answer reaches WXPayEntryActivity, which posts a PayResult carrying type.
     */
    fun wxPay(activity: Activity, entity: WXPayEntity, type: Int) {
        val api = WXAPIFactory.createWXAPI(activity, entity.appId)
        if (!api.isWXAppInstalled) {
            RxBus.post(PayResult(false, "请先安装微信", type))
            return
        }
        api.sendReq(PayReq().apply {
            appId = entity.appId
            partnerId = entity.partnerId
            prepayId = entity.prepayId
            packageValue = entity.packageValue
            nonceStr = entity.nonceStr
            timeStamp = entity.timestamp
            sign = entity.sign
            extData = type.toString()
        })
    }
}

/** A payment's outcome and the pay type it was made for. */
class PayResult(val paySuccess: Boolean, val payDesc: String, val type: Int = 0)
