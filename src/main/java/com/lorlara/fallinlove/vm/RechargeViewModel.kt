/*
 * Wraps RechargeApi calls for recharge settings, order creation and payment, VIP lists, the user's
 * VIP details and gift receipt, and also listens for payment results on RxBus. Each request method
 * starts a one-shot subscription. It writes the response into its own MutableLiveData for
 * observers, passes errors to handleThrowable, and keeps the subscription in disposes. The methods
 * share no state beyond these LiveData fields and the api instance, and nothing in this class ties
 * one call to another.
 */
package com.lorlara.fallinlove.vm

import androidx.lifecycle.MutableLiveData

import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.bus.RxBus
import com.lorlara.common.network.ApiFactory
import com.lorlara.common.network.base.BaseResult
import com.lorlara.common.util.PayResult
import com.lorlara.fallinlove.entity.mine.OrderCreateEntity
import com.lorlara.fallinlove.entity.mine.OrderPayEntity
import com.lorlara.fallinlove.entity.mine.RechargeEntity
import com.lorlara.fallinlove.entity.mine.VipListEntity
import com.lorlara.fallinlove.fallinlovdatasource.api.RechargeApi

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class RechargeViewModel : BaseViewModel() {
    val rechargeLiveData = MutableLiveData<RechargeEntity>()
    var orderCreateLiveData = MutableLiveData<OrderCreateEntity>()
    var orderPayLiveData = MutableLiveData<OrderPayEntity>()
    var vipListLiveDate = MutableLiveData<VipListEntity>()
    var vipUserLiveDate = MutableLiveData<VipListEntity>()
    val payResultLiveData = MutableLiveData<PayResult>()
    var receiveGiftLiveDate = MutableLiveData<BaseResult<Any>?>()

    fun rechargeConfig() {
        val subscribe = api.rechargeConfig().compose(applySchedulers()).subscribe({
            // Unlike the order and VIP requests, this stores the response itself rather than
            // unwrapping a data field.
            rechargeLiveData.value = it
        }, {
            handleThrowable(it)
        })
        disposes.add(subscribe)
    }

    /**
     * vipId and rechargeId are passed to the API as given, null included.
     */
    fun orderCreate(type: String, vipId: String? = null, rechargeId: String? = null) {
        val subscribe = api.orderCreate(type, vipId, rechargeId).compose(applySchedulers())
            .subscribe({
                // Only the data field reaches observers, and the rest of the response is not kept.
                orderCreateLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(subscribe)
    }

    fun orderPay(orderNum: String, payType: String) {
        val subscribe = api.orderPay(orderNum, payType).compose(applySchedulers()).subscribe({
            orderPayLiveData.value = it.data
        }, {
            handleThrowable(it)
        })
        disposes.add(subscribe)
    }

    fun vipGetList() {
        val subscribe = api.vipGetList().compose(applySchedulers()).subscribe({
            vipListLiveDate.value = it.data
        }, {
            handleThrowable(it)
        })
        disposes.add(subscribe)
    }

    fun userVipInfo() {
        val subscribe = api.userVipInfo().compose(applySchedulers()).subscribe({
            vipUserLiveDate.value = it.data
        }, {
            handleThrowable(it)
        })
        disposes.add(subscribe)
    }

    fun receiveGift() {
        val subscribe = api.receiveGift().compose(applySchedulers()).subscribe({
            // Keeps the whole BaseResult, so observers get the response wrapper rather than just
            // its payload.
            receiveGiftLiveDate.value = it
        }, {
            handleThrowable(it)
        })
        disposes.add(subscribe)
    }

    /**
     * Mirrors PayResult events posted on RxBus into payResultLiveData and returns that same
     * instance for observing. Each call adds a new subscription to disposes.
     */
    fun payResult(): MutableLiveData<PayResult> {
        val subscribe =
            RxBus.toObservable(PayResult::class.java).subscribeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    payResultLiveData.value = it
                }, {
                    it.printStackTrace()
                    // A stream error is turned into a failed PayResult so observers still get a
                    // value, and a null message becomes an empty string.
                    payResultLiveData.value = PayResult(false, it.message ?: "")
                })
        disposes.add(subscribe)
        return payResultLiveData
    }


    /**
     * Created when the view model is constructed, and every request method in this class goes
     * through this one RechargeApi instance.
     */
    private val api = ApiFactory.create(RechargeApi::class.java)
}
