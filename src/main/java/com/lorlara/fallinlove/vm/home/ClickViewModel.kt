/*
 * Backs a home screen feature. Each public method sends one request through ClickApi or AVChatApi
 * and, on success, hands the response's data field to the matching LiveData. Failures go to
 * handleThrowable, and every subscription is added to the inherited disposes collection. Apart
 * from these LiveData fields the methods share no state.
 */
package com.lorlara.fallinlove.vm.home

import androidx.lifecycle.MutableLiveData
import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.entity.home.Girl
import com.lorlara.fallinlove.fallinlovdatasource.api.ClickApi
import com.netease.nim.avchatkit.common.api.AVChatApi
import com.netease.nim.avchatkit.common.entity.CallRecommend
import com.netease.nim.avchatkit.common.entity.CanCall

class ClickViewModel : BaseViewModel() {

    /**
     * Both getClick and getPick write here, so observers cannot tell which request produced a
     * list. If both are in flight, the later response overwrites the earlier one.
     */
    val girlLiveData = MutableLiveData<List<Girl>>()
    val canCallLiveData = MutableLiveData<CanCall>()
    val recommendLiveData = MutableLiveData<List<CallRecommend>>()

    private val api = ApiFactory.create(ClickApi::class.java)
    private val chatApi = ApiFactory.create(AVChatApi::class.java)

    /**
     * The success response is ignored, and no LiveData is updated. Only a failure has any visible
     * effect, through handleThrowable.
     */
    fun like(anchor_id: String) {
        val disposable = api.like(anchor_id)
            .compose(applySchedulers())
            .subscribe({
            }) {
                handleThrowable(it)
            }
        disposes.add(disposable)
    }

    fun getClick() {
        val disposable = api.getClick()
            .compose(applySchedulers())
            .subscribe({
                girlLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    fun getPick() {
        val disposable = api.getPick()
            .compose(applySchedulers())
            .subscribe({
                girlLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * The result lands in canCallLiveData and not in a return value, so callers must observe that
     * field to learn the outcome.
     */
    fun canCall(userId: String) {
        val disposable = chatApi.canCall(userId)
            .compose(applySchedulers())
            .subscribe({
                canCallLiveData.value = it.data
            }) {
                handleThrowable(it)
            }
        disposes.add(disposable)
    }

    fun recommendList() {
        val disposable = chatApi.getCallRecommend()
            .compose(applySchedulers())
            .subscribe({
                recommendLiveData.value = it.data
            }) {
                handleThrowable(it)
            }
        disposes.add(disposable)
    }

}
