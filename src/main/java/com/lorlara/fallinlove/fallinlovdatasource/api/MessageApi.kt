/*
 * Gift endpoints: backpack and record lists, plus a gift list returned as one GiftResult, all
 * fetched by GET.
 */
package com.lorlara.fallinlove.fallinlovdatasource.api

import com.lorlara.common.network.base.BaseApi
import com.lorlara.common.network.base.BaseResult
import com.lorlara.fallinlove.entity.message.Gift
import com.lorlara.fallinlove.entity.message.GiftRecord
import com.lorlara.fallinlove.entity.message.GiftResult
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface MessageApi : BaseApi {

    /**
     * 背包列表
     * @return
     */
    @GET("gift/backpack")
    fun getBackpack() : Observable<BaseResult<MutableList<Gift>>>

    /**
     * 商品列表
     * @return
     */
    @GET("gift/list")
    fun getGiftList(@QueryMap params : Map<String, @JvmSuppressWildcards Any>) : Observable<BaseResult<GiftResult>>

    /**
     * Takes its query entries from params and parses the reply data as a list of GiftRecord.
     */
    @GET("gift/record")
    fun getRecord(@QueryMap params : Map<String, @JvmSuppressWildcards Any>) : Observable<BaseResult<MutableList<GiftRecord>>>
}
