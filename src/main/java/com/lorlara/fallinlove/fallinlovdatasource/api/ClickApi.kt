/*
 * Declares three Retrofit endpoints, and each returns an RxJava Observable of BaseResult: two GETs
 * with no parameters that yield lists of Girl, and one form-encoded POST.
 */
package com.lorlara.fallinlove.fallinlovdatasource.api

import com.lorlara.common.network.base.BaseApi
import com.lorlara.common.network.base.BaseResult
import com.lorlara.fallinlove.entity.home.Girl
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The like call sends its userId argument as the form field anchor_id. Because the argument is
 * non-null, that field is always in the body.
 */
interface ClickApi : BaseApi {

    /**
     * 随机点击
     * @return
     */
    @GET("home/dots")
    fun getClick() : Observable<BaseResult<MutableList<Girl>>>

    /**
     * 女生灵感
     * @return
     */
    @GET("home/picks")
    fun getPick() : Observable<BaseResult<MutableList<Girl>>>

    /**
     * 点赞
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("user/like")
    fun like(@Field("anchor_id") userId : String) : Observable<BaseResult<Any>>
}
