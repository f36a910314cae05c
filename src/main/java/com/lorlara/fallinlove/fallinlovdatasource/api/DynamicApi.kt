/*
 * Retrofit declarations for article endpoints: list, detail, favor and its cancel, delete, share,
 * comment, comment list and release. Reads are GETs that take @Query or @QueryMap parameters.
 * Writes are @FormUrlEncoded POSTs whose @Field or @FieldMap entries go into the request body.
 * Every method returns an Observable of BaseResult. Retrofit's RxJava adapter makes these
 * Observables cold, so no request leaves until a caller subscribes.
 */
package com.lorlara.fallinlove.fallinlovdatasource.api

import com.lorlara.common.network.base.BaseApi
import com.lorlara.common.network.base.BaseResult
import com.lorlara.fallinlove.entity.dynamic.Comment
import com.lorlara.fallinlove.entity.dynamic.DynamicInfo
import com.lorlara.fallinlove.entity.dynamic.ShareInfo
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface DynamicApi : BaseApi {

    /**
     * 动态列表
     * @param params
     * @return
     */
    @GET("article/userArticleList")
    fun getDynamicList(@QueryMap params: HashMap<String, String>) : Observable<BaseResult<MutableList<DynamicInfo>>>

    /**
     * 动态详情
     * @param articleId
     * @return
     */
    @GET("article/detail")
    fun dynamicDetail(@Query("article_id") articleId: String) : Observable<BaseResult<DynamicInfo>>

    /**
     * 点赞
     * @param articleId
     * @param commentId
     * @return
     */
    @FormUrlEncoded
    @POST("article/favor")
    fun articleFavor(@Field("article_id") articleId: String?, @Field("comment_id") commentId: String?) : Observable<BaseResult<Any>>

    /**
     * 取消点赞
     * @param articleId
     * @param commentId
     * @return
     */
    @FormUrlEncoded
    @POST("article/favorCancel")
    fun articleFavorCancel(@Field("article_id") articleId: String?, @Field("comment_id") commentId: String?) : Observable<BaseResult<Any>>

    /**
     * 删除动态
     * @param articleId
     * @param commentId
     * @return
     */
    @FormUrlEncoded
    @POST("article/del")
    fun articleDel(@Field("article_id") articleId: String?, @Field("comment_id") commentId: String?) : Observable<BaseResult<Any>>

    /**
     * 分享
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("user/share")
    fun getShare(@FieldMap params : Map<String, @JvmSuppressWildcards Any?>) : Observable<BaseResult<ShareInfo>>

    /**
     * 评论动态
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("article/comment")
    fun articleComment(@FieldMap params: Map<String, @JvmSuppressWildcards Any>) : Observable<BaseResult<Any>>

    /**
     * 评论列表
     * @param articleId
     * @param commentId
     * @return
     */
    @GET("article/commentList")
    fun commentList(@Query("article_id") articleId: String?, @Query("comment_id") commentId: String?) : Observable<BaseResult<MutableList<Comment>>>

    /**
     * 发布动态
     * @param type
     * @param content
     * @param images
     * @param cover
     * @return
     */
    @FormUrlEncoded
    @POST("article/release")
    fun articleRelease(@Field("type") type: Int, @Field("content") content: String, @Field("images") images: String, @Field("cover") cover: String) : Observable<BaseResult<Any>>
}
