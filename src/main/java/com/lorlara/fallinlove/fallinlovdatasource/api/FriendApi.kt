/*
 * Declares GET endpoints for banners, recommended and searched Girl lists, leaderboard entries and
 * the assistant list, each wrapped in an Observable of BaseResult. Every method except getBanner
 * takes a Map<String, String>, and each entry of that map becomes a query parameter.
 */
package com.lorlara.fallinlove.fallinlovdatasource.api

import com.lorlara.common.network.base.BaseApi
import com.lorlara.common.network.base.BaseResult
import com.lorlara.fallinlove.entity.friend.LeaderBoard
import com.lorlara.fallinlove.entity.home.Banner
import com.lorlara.fallinlove.entity.home.Girl
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface FriendApi : BaseApi {

    /**
     * 获取轮播图
     * @return
     */
    @GET("common/getAdvert")
    fun getBanner(): Observable<BaseResult<MutableList<Banner>>>

    /**
     * 获取推荐优惠陪聊
     * @param params
     * @return
     */
    @GET("friend/recommend")
    fun getFriendRecommend(@QueryMap params: Map<String, String>) : Observable<BaseResult<MutableList<Girl>>>

    /**
     * 获取所有的陪聊
     * @param params
     * @return
     */
    @GET("anchor/search")
    fun getFriendAll(@QueryMap params: Map<String, String>) : Observable<BaseResult<MutableList<Girl>>>

    /**
     * 获取消费排行
     * @param params
     * @return
     */
    @GET("leaderboard/getList")
    fun getLeaderBoardList(@QueryMap params: Map<String, String>) : Observable<BaseResult<MutableList<LeaderBoard>>>

    /**
     * 推荐优惠助理
     * @param params
     * @return
     */
    @GET("friend/assistant")
    fun getAssistant(@QueryMap params: Map<String, String>) : Observable<BaseResult<MutableList<Girl>>>
}
