/*
 * Fetches the protocol text for a given type through WebApi and publishes the response's data
 * string in protocolLiveData, passing errors to handleThrowable and keeping the subscription in
 * disposes.
 */
package com.lorlara.fallinlove.vm

import androidx.lifecycle.MutableLiveData

import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.fallinlovdatasource.api.WebApi

class WebViewModel : BaseViewModel() {

    val protocolLiveData = MutableLiveData<String>()

    fun getProtocol(type: String) {
        val subscribe = api.getProtocol(type).compose(applySchedulers()).subscribe({
            protocolLiveData.value = it.data
        }, {
            handleThrowable(it)
        })
        disposes.add(subscribe)
    }

    private val api = ApiFactory.create(WebApi::class.java)
}
