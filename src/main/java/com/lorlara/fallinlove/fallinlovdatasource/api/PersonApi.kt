/*
 * Declares the Retrofit endpoints for another user's data card, following and unfollowing, and
 * complaints. Each call returns an RxJava Observable wrapping the response in BaseResult. Calls
 * that take a map send its entries as query parameters for the GET or as form fields for the
 * POSTs.
 */
package com.lorlara.fallinlove.fallinlovdatasource.api

import com.lorlara.common.entity.UserInfo
import com.lorlara.common.network.base.BaseApi
import com.lorlara.common.network.base.BaseResult
import com.lorlara.fallinlove.entity.mine.TagsEntity
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface PersonApi : BaseApi {
    @GET("user/dataCard")
    fun getUserData(@QueryMap map: Map<String, String>): Observable<BaseResult<UserInfo>>

    @FormUrlEncoded
    @POST("follow/add")
    fun addAttention(@FieldMap map: Map<String, String>): Observable<BaseResult<Any?>>

    @FormUrlEncoded
    @POST("follow/release")
    fun unAttention(@FieldMap map: Map<String, String>): Observable<BaseResult<Any?>>


    @GET("complaint/typeList")
    fun complaintTypeList(): Observable<BaseResult<List<TagsEntity>>>


    @FormUrlEncoded
    @POST("complaint/reportComplaint")
    fun reportComplaint(@FieldMap map: Map<String, String>): Observable<BaseResult<Any>>
}
