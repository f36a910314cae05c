/*
 * Declares endpoints for the home feeds, following, the version check and same-city data. GET
 * calls pass their filters as @QueryMap entries. Follow and position changes are form-encoded
 * POSTs built from a Map<String, String>. attention returns a single AttentionRecommend object.
 * The two feed calls return lists of DynamicInfo, and location returns a list of UserInfo.
 */
package com.lorlara.fallinlove.fallinlovdatasource.api

import com.lorlara.common.entity.UserInfo
import com.lorlara.common.network.base.BaseApi
import com.lorlara.common.network.base.BaseResult
import com.lorlara.fallinlove.entity.dynamic.DynamicInfo
import com.lorlara.fallinlove.entity.home.AttentionRecommend
import com.lorlara.fallinlove.entity.mine.Version
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface HomeApi : BaseApi {

    /**
     * 获取关注列表
     * @param params
     * @return
     */
    @GET("home/attention")
    fun attention(@QueryMap params: Map<String, Int>) : Observable<BaseResult<AttentionRecommend>>

    /**
     * 关注动态
     * @param params
     * @return
     */
    @GET("home/attentionDynamic")
    fun attentionDynamic(@QueryMap params: Map<String, @JvmSuppressWildcards Any>) : Observable<BaseResult<MutableList<DynamicInfo>>>

    /**
     * 推荐动态
     * @param params
     * @return
     */
    @GET("home/recommend")
    fun recommend(@QueryMap params: Map<String, @JvmSuppressWildcards Any>) : Observable<BaseResult<MutableList<DynamicInfo>>>

    /**
     * 关注用户
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("follow/add")
    fun addAttention(@FieldMap params: Map<String, String>) : Observable<BaseResult<Any>>

    /**
     * 取消关注
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("follow/release")
    fun unAttention(@FieldMap params: Map<String, String>) : Observable<BaseResult<Any>>

    /**
     * 获取版本
     * @param type
     * @return
     */
    @GET("common/getVersion")
    fun getVersion(@Query("type") type: Int = 1): Observable<BaseResult<Version>>

    /**
     * 同城列表
     * @param params
     * @return
     */
    @GET("home/sameCity")
    fun location(@QueryMap params: Map<String, String>) : Observable<BaseResult<MutableList<UserInfo>>>

    /**
     * 设置同城位置
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("home/setPosition")
    fun setPosition(@FieldMap params : Map<String, String>) : Observable<BaseResult<Any>>
}
