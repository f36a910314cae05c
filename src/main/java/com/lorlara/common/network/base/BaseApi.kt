package com.lorlara.common.network.base

import com.lorlara.common.entity.UploadEntity
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The calls every API shares.
 */
interface BaseApi {

    /**
     * 上传凭证
     * @param module "model" for images, "user" for videos
     */
    @GET("common/getUploadToken")
    fun uploadToken(@Query("module") module: String): Observable<BaseResult<UploadEntity>>
}
