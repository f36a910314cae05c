/*
 * Declares two form-encoded POSTs, to user/initiateFaceAttest and user/faceAttestQuery. Each takes
 * a free-form @FieldMap whose keys become body field names.
 */
package com.lorlara.fallinlove.fallinlovdatasource.api

import com.lorlara.common.network.base.BaseApi
import com.lorlara.common.network.base.BaseResult
import com.lorlara.fallinlove.entity.mine.FaceInfo
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * getFaceId parses its reply data into FaceInfo. faceResult leaves its data typed as Any, so
 * callers get whatever the converter produced for it.
 */
interface FaceApi: BaseApi {

    /**
     * 人脸认证结果
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("user/faceAttestQuery")
    fun faceResult(@FieldMap params: Map<String, @JvmSuppressWildcards Any>): Observable<BaseResult<Any>>

    /**
     * 获取人脸id
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("user/initiateFaceAttest")
    fun getFaceId(@FieldMap params: Map<String, @JvmSuppressWildcards Any>): Observable<BaseResult<FaceInfo>>
}
