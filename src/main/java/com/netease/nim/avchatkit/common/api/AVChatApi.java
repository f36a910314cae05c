/*
 * Declares the Retrofit endpoints behind video calls: starting a call, accepting or refusing it
 * and ending it, checking whether a user may call or be called, and handling gifts, reports,
 * follows, profile cards and quick replies. Each method returns an RxJava Observable of BaseResult
 * with a typed payload, so the request runs only when a caller subscribes. POST methods send
 * form-encoded fields and GET methods send query parameters. One channel_id string ties
 * interviewInit, interviewAccept and interviewEnd to the same call.
 */
package com.netease.nim.avchatkit.common.api;

import com.lorlara.common.entity.UserInfo;
import com.lorlara.common.network.base.BaseApi;
import com.lorlara.common.network.base.BaseResult;
import com.netease.nim.avchatkit.common.entity.Balance;
import com.netease.nim.avchatkit.common.entity.CallRecommend;
import com.netease.nim.avchatkit.common.entity.CanCall;
import com.netease.nim.avchatkit.common.entity.Gift;
import com.netease.nim.avchatkit.common.entity.GiftResult;
import com.netease.nim.avchatkit.common.entity.Quick;
import com.lorlara.fallinlove.entity.mine.TagsEntity;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AVChatApi extends BaseApi {


    /**
     * Posts the other user's user_id together with the channel_id of the new call; interviewAccept
     * and interviewEnd later send that same channel_id.
     */
    @FormUrlEncoded
    @POST("video/initiate")
    Observable<BaseResult<Object>> interviewInit(@Field("user_id") String user_id,
                                                 @Field("channel_id") String channel_id);


    /**
     * Only the channel_id is sent, so the call is identified by its channel and not by a user.
     */
    @FormUrlEncoded
    @POST("video/videoEnd")
    Observable<BaseResult<Object>> interviewEnd(@Field("channel_id") String channel_id);

    /**
     * 接受或拒绝
     */
    @FormUrlEncoded
    @POST("video/isAccept")
    Observable<BaseResult<Object>> interviewAccept(@Field("accept") int accept,
                                                   @Field("channel_id") String channel_id);

    /**
     * 举报用户
     */
    @FormUrlEncoded
    @POST("complaint/reportComplaint")
    Observable<BaseResult<Object>> reportComplaint(@Field("complaint_id") String complaint_id,
                                                   @Field("user_id") String user_id,
                                                   @Field("content") String content);

    /**
     * 举报用户标签
     */
    @GET("complaint/typeList")
    Observable<BaseResult<ArrayList<TagsEntity>>> complaintTypeList();


    /**
     * Posts a user_id and returns CanCall; by its path this endpoint checks outgoing calls, while
     * canReceive below checks incoming ones.
     */
    @FormUrlEncoded
    @POST("video/isCanInitiate")
    Observable<BaseResult<CanCall>> canCall(@Field("user_id") String id);

    @FormUrlEncoded
    @POST("video/isCanAnswer")
    Observable<BaseResult<CanCall>> canReceive(@Field("user_id") String id);


    /**
     * 获取相关推荐
     */
    @GET("home/videoFailRecommend")
    Observable<BaseResult<ArrayList<CallRecommend>>> getCallRecommend();


    /**
     * Sends a gift_id, a count and a type for the receiving user_id; the reply is a Balance whose
     * only field is a string.
     */
    @FormUrlEncoded
    @POST("gift/sendGift")
    Observable<BaseResult<Balance>> sendGift(@Field("gift_id") String gift_id,
                                             @Field("num") int num,
                                             @Field("type") int type,
                                             @Field("user_id") String user_id);


    /**
     * Paged with page and page_size; the reply holds the gift list and a balance string.
     */
    @GET("gift/list")
    Observable<BaseResult<GiftResult>> getGiftList(@Query("page") int page,
                                                   @Query("page_size") int page_size);


    /**
     * Filtered by a channel query value; it returns a plain list, without the balance that
     * getGiftList returns.
     */
    @GET("gift/backpack")
    Observable<BaseResult<ArrayList<Gift>>> getBackpack(@Query("channel") String channel);


    /**
     * 获取用户资料
     */
    @GET("user/dataCard")
    Observable<BaseResult<UserInfo>> getUserData(@Query("user_id") String user_id);


    //关注用户
    @FormUrlEncoded
    @POST("follow/add")
    Observable<BaseResult<Object>> addAttention(@Field("user_id") String id);

    //取消关注用户
    @FormUrlEncoded
    @POST("follow/release")
    Observable<BaseResult<Object>> unAttention(@Field("user_id") String id);


    /**
     * 快捷回复列表
     */
    @GET("quickMsg/list")
    Observable<BaseResult<ArrayList<Quick>>> quickList(@Query("page") int page, @Query("page_size") int page_size,@Query("is_chat") int is_chat);


}
