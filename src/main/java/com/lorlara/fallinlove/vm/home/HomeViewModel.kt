/*
 * Holds the data for the home tabs. Each method builds a parameter map, sends one request through
 * HomeApi or DynamicApi and publishes the result to one LiveData field. Errors go to
 * handleThrowable, and each subscription is added to the inherited disposes collection. The paged
 * feeds recommend, location and attentionDynamic share a single page counter. A refresh resets
 * that counter to 1, and every successful response from any of the three advances it.
 */
package com.lorlara.fallinlove.vm.home

import androidx.lifecycle.MutableLiveData
import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.entity.UserInfo
import com.lorlara.common.network.ApiFactory
import com.lorlara.common.network.base.BaseResult
import com.lorlara.fallinlove.entity.dynamic.DynamicInfo
import com.lorlara.fallinlove.entity.home.AttentionRecommend
import com.lorlara.fallinlove.entity.mine.Version
import com.lorlara.fallinlove.fallinlovdatasource.api.DynamicApi
import com.lorlara.fallinlove.fallinlovdatasource.api.HomeApi

class HomeViewModel : BaseViewModel() {

    val recommendLiveData = MutableLiveData<List<DynamicInfo>>()
    val locationLiveData = MutableLiveData<List<UserInfo>>()
    val attentionLiveData = MutableLiveData<AttentionRecommend>()
    val dynamicLiveData = MutableLiveData<List<DynamicInfo>>()
    /**
     * Carries the list position of the user whose follow state changed. Both addAttention and
     * unAttention post here, so the observer must track which of the two actions it requested.
     */
    val addLiveData = MutableLiveData<Int>()
    /**
     * Like addLiveData, it receives only the item position, posted after either articleFavor or
     * articleFavorCancel succeeds.
     */
    var favorLiveData = MutableLiveData<Int>()
    val versionLiveData = MutableLiveData<Version>()
    /**
     * Receives the whole response of setPosition rather than just its data field.
     */
    val locationsLiveData = MutableLiveData<BaseResult<Any>>()

    private val api = ApiFactory.create(HomeApi::class.java)
    private val dynamicApi = ApiFactory.create(DynamicApi::class.java)


    /**
     * Next page to request, shared by the three paged feeds. Example: recommend(true) asks for
     * page 1 and leaves 2 on success, so a following location(false) asks for page 2 of a
     * different feed.
     */
    var page = 1

    fun recommend(refresh: Boolean) {
        if (refresh) {
            page = 1
        }
        val map = mutableMapOf<String, Any>("page" to page, "page_size" to 10)
        val disposable = api.recommend(map)
            .compose(applySchedulers())
            .subscribe({
                recommendLiveData.value = it.data
                // Advanced only on success, so after a failed load the next call asks for the same
                // page again.
                page++
            }) {
                // An empty list is posted on failure, so observers receive a value even when the
                // request fails.
                recommendLiveData.value = arrayListOf()
                handleThrowable(it)
            }
        disposes.add(disposable)
    }

    fun location(refresh: Boolean, longitude: String = "", latitude: String = "") {
        if (refresh) {
            page = 1
        }
        // Unlike recommend, every value here is sent as a string, so page 3 goes out as "3" and
        // the size as "10".
        val map = mutableMapOf("page" to page.toString(), "page_size" to 10.toString())
        // Coordinates are sent only as a pair. If either is empty, as with the defaults, both are
        // left out.
        if (longitude.isNotEmpty() && latitude.isNotEmpty()) {
            map["longitude"] = longitude
            map["latitude"] = latitude
        }
        val disposable = api.location(map)
            .compose(applySchedulers())
            .subscribe({
                locationLiveData.value = it.data
                page++
            }) {
                locationLiveData.value = arrayListOf()
                handleThrowable(it)
            }
        disposes.add(disposable)
    }

    fun attention() {
        // Sent with an empty parameter map, so this request is not paged and does not touch page.
        val disposable = api.attention(mutableMapOf())
            .compose(applySchedulers())
            .subscribe({
                attentionLiveData.value = it.data
            }) {
                // On failure any earlier recommendation is replaced with null.
                attentionLiveData.value = null
                handleThrowable(it)
            }
        disposes.add(disposable)
    }

    fun attentionDynamic(refresh: Boolean) {
        if (refresh) {
            page = 1
        }
        val map = mutableMapOf<String, Any>("page" to page, "page_size" to 10)
        val disposable = api.attentionDynamic(map)
            .compose(applySchedulers())
            .subscribe({
                dynamicLiveData.value = it.data
                page++
            }) {
                handleThrowable(it)
            }
        disposes.add(disposable)
    }

    fun addAttention(user_id: String, position: Int) {
        val map = mutableMapOf("user_id" to user_id)
        val disposable = api.addAttention(map)
            .compose(applySchedulers())
            .subscribe({
                addLiveData.value = position
            }) {
                handleThrowable(it)
            }
        disposes.add(disposable)
    }

    fun unAttention(user_id: String, position: Int) {
        val map = mutableMapOf("user_id" to user_id)
        val disposable = api.unAttention(map)
            .compose(applySchedulers())
            .subscribe({
                addLiveData.value = position
            }) {
                handleThrowable(it)
            }
        disposes.add(disposable)
    }

    /**
     * Both ids are nullable and are passed through unchanged to DynamicApi. Position is not sent
     * to the server; it is only echoed back through favorLiveData.
     */
    fun articleFavor(article_id: String?, comment_id: String?, position: Int) {
        val disposable = dynamicApi.articleFavor(article_id, comment_id)
            .compose(applySchedulers())
            .subscribe({
                favorLiveData.value = position
            }) {
                handleThrowable(it)
            }
        disposes.add(disposable)
    }

    fun articleFavorCancel(article_id: String?, comment_id: String?, position: Int) {
        val disposable = dynamicApi.articleFavorCancel(article_id, comment_id)
            .compose(applySchedulers())
            .subscribe({
                favorLiveData.value = position
            }) {
                handleThrowable(it)
            }
        disposes.add(disposable)
    }

    fun getVersion() {
        val disposable = api.getVersion()
            .compose(applySchedulers())
            .subscribe({
                versionLiveData.value = it.data
            }) {
                handleThrowable(it)
            }
        disposes.add(disposable)
    }

    /**
     * Latitude comes first here, while location takes longitude first, so check the argument order
     * when calling either one.
     */
    fun setPosition(latitude: String, longitude: String) {
        val map = mutableMapOf("latitude" to latitude, "longitude" to longitude)
        val disposable = api.setPosition(map)
            .compose(applySchedulers())
            .subscribe({
                locationsLiveData.value = it
            }) {
                handleThrowable(it)
            }
        disposes.add(disposable)
    }

}
