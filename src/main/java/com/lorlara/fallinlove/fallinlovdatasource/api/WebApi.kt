/*
 * Declares one Retrofit call that fetches protocol text for a given type, sent as a query
 * parameter, with the text returned as the BaseResult payload.
 */
package com.lorlara.fallinlove.fallinlovdatasource.api

import com.lorlara.common.network.base.BaseApi
import com.lorlara.common.network.base.BaseResult
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface WebApi : BaseApi {
    @GET("common/getProtocol")
    fun getProtocol(@Query("type") type: String): Observable<BaseResult<String>>
}
