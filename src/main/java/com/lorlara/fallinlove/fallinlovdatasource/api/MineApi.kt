/*
 * Declares the account-area endpoints: work and anchor tags, anchor application, quick messages,
 * profile edits, wallet, invites, follows, level, guild search, customer service, messages,
 * blacklist, password, withdrawal, WeChat binding and scan log. Reads are GETs, and most of them
 * take a @QueryMap of String or Int values. Writes are POSTs, all form-encoded except untieWechat,
 * which sends no fields. Every method except blackList returns an Observable of BaseResult
 * wrapping the parsed data. editUserInfo and editUserInfoDisturb post to the same path and differ
 * only in the fields they send.
 */
package com.lorlara.fallinlove.fallinlovdatasource.api

import com.lorlara.common.entity.UserInfo
import com.lorlara.common.network.base.BaseApi
import com.lorlara.common.network.base.BaseResult
import com.lorlara.fallinlove.entity.mine.ApplyDetail
import com.lorlara.fallinlove.entity.mine.BlackListEntity
import com.lorlara.fallinlove.entity.mine.Customer
import com.lorlara.fallinlove.entity.mine.GuildEntity
import com.lorlara.fallinlove.entity.mine.InviteEntity
import com.lorlara.fallinlove.entity.mine.LevelInfo
import com.lorlara.fallinlove.entity.mine.MessageEntity
import com.lorlara.fallinlove.entity.mine.MyWallet
import com.lorlara.fallinlove.entity.mine.TagsEntity
import com.lorlara.fallinlove.entity.mine.UserInfoEntity
import com.lorlara.fallinlove.entity.mine.Withdrawal
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

/**
 * anchorApply sends eight nullable fields, and Retrofit drops any that are null, so a partial
 * submission posts only the filled ones. In the Int-valued query maps of quickMsgList, myFollow,
 * followMe, blackList and scanLog, each Int is written as text; for example, a map of "p" to 2
 * adds p=2 to the URL. blackList parses the whole response body as BlackListEntity, not as
 * BaseResult data, so that entity must hold the reply's status fields itself.
 */
interface MineApi : BaseApi {

    /**
     * 设置工作标签
     */
    @GET("user/getWorkList")
    fun workList() : Observable<BaseResult<MutableList<TagsEntity>>>

    /**
     * 模特认证
     * @return
     */
    @FormUrlEncoded
    @POST("anchor/apply")
    fun anchorApply(@Field("guild_id") guild_id: String?, @Field("account") account: String?, @Field("bank_name") bank_name: String?, @Field("bank_branch") bank_branch: String?, @Field("cover") cover : String?, @Field("images") images: String?, @Field("video") video: String?, @Field("is_submit") is_submit: String?) : Observable<BaseResult<Any>>

    /**
     * GET with no parameters; the data part of the reply is parsed as a single ApplyDetail rather
     * than a list.
     */
    @GET("anchor/applyDetail")
    fun applyDetail() : Observable<BaseResult<ApplyDetail>>

    /**
     * GET with no parameters whose list uses TagsEntity, the same element type as workList and
     * quickMsgList, so one model must fit all three replies.
     */
    @GET("anchor/tagList")
    fun tagList() : Observable<BaseResult<MutableList<TagsEntity>>>

    /**
     * 快捷消息
     * @param params
     * @return
     */
    @GET("quickMsg/list")
    fun quickMsgList(@QueryMap params : Map<String, Int>) : Observable<BaseResult<MutableList<TagsEntity>>>

    /**
     * 修改快捷消息
     * @param msg
     * @param id
     * @return
     */
    @FormUrlEncoded
    @POST("quickMsg/edit")
    fun quickMsgEdit(@Field("msg") msg: String, @Field("id") id: String) : Observable<BaseResult<Any>>

    /**
     * 删除快捷消息
     * @param id
     * @return
     */
    @FormUrlEncoded
    @POST("quickMsg/del")
    fun quickMsgDel(@Field("id") id: String) : Observable<BaseResult<Any>>

    /**
     * 创建快捷消息
     * @param msg
     * @return
     */
    @FormUrlEncoded
    @POST("quickMsg/create")
    fun quickMsgCreate(@Field("msg") msg: String) : Observable<BaseResult<Any>>

    /**
     * 获取个人信息
     * @return
     */
    @GET("user/getUserInfo")
    fun getUserInfo() : Observable<BaseResult<UserInfo>>

    /**
     * Posts only is_disturb to user/editUserInfo, the same path used by editUserInfo here and in
     * LoginApi, so no other profile field is in this body. The value is a String, so callers pick
     * its exact text form.
     */
    @FormUrlEncoded
    @POST("user/editUserInfo")
    fun editUserInfoDisturb(@Field("is_disturb") is_disturb: String) : Observable<BaseResult<Any>>

    /**
     * 修改用户信息
     * @param mMap
     * @return
     */
    @FormUrlEncoded
    @POST("user/editUserInfo")
    fun editUserInfo(@FieldMap mMap: Map<String, String>) : Observable<BaseResult<Any>>

    /**
     * 我的钱包
     * @return
     */
    @GET("user/myWallet")
    fun myWallet() : Observable<BaseResult<MyWallet>>

    /**
     * 我邀请的人
     * @return
     */
    @GET("invite/myInvite")
    fun myInvite(@QueryMap mMap: Map<String, String>) : Observable<BaseResult<MutableList<InviteEntity>>>

    /**
     * 我的关注
     * @return
     */
    @GET("follow/myFollow")
    fun myFollow(@QueryMap mMap: Map<String, Int>) : Observable<BaseResult<MutableList<UserInfoEntity>>>

    /**
     * 谁关注
     * @return
     */
    @GET("follow/followMe")
    fun followMe(@QueryMap mMap: Map<String, Int>) : Observable<BaseResult<MutableList<UserInfoEntity>>>

    /**
     * No parameters; the reply is parsed as LevelInfo.
     */
    @GET("user/levelInfo")
    fun levelInfo() : Observable<BaseResult<LevelInfo>>

    /**
     * Form POST of a single num field; the reply data is parsed as one GuildEntity, not a list.
     */
    @FormUrlEncoded
    @POST("guild/search")
    fun guildSearch(@Field("num") num: String) : Observable<BaseResult<GuildEntity>>

    /**
     * 获取客服
     * @return
     */
    @GET("common/getCustomerService")
    fun getCustomer() : Observable<BaseResult<MutableList<Customer>>>

    /**
     * 消息
     * @param mMap
     * @return
     */
    @GET("msg/getMyMsg")
    fun getMyMsg(@QueryMap mMap: Map<String, String>) : Observable<BaseResult<MutableList<MessageEntity>>>

    /**
     * 黑名单列表
     * @param mMap
     * @return
     */
    @GET("black/list")
    fun blackList(@QueryMap mMap: Map<String, Int>) : Observable<BlackListEntity>

    /**
     * 取消黑名单
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("black/cancel")
    fun cancelBlack(@Field("user_id") userId: String) : Observable<BaseResult<Any>>

    /**
     * 设置密码
     * @param password
     * @param code
     * @return
     */
    @FormUrlEncoded
    @POST("user/setPassword")
    fun setPassword(@Field("password") password: String, @Field("code") code: String) : Observable<BaseResult<Any>>

    /**
     * 设置已读
     * @param id
     * @return
     */
    @FormUrlEncoded
    @POST("msg/read")
    fun msgRead(@Field("msg_id") id: String) : Observable<BaseResult<Any>>

    /**
     * 提现
     * @param id
     * @param amount
     * @return
     */
    @FormUrlEncoded
    @POST("invite/withdraw")
    fun withdraw(@Field("id") id: String, @Field("amount") amount: String) : Observable<BaseResult<Any>>

    /**
     * 获取提现账户
     * @return
     */
    @GET("invite/getWithdrawInfo")
    fun getWithdrawInfo() : Observable<BaseResult<Withdrawal>>

    /**
     * 绑定账户
     * @param realName
     * @param account
     * @return
     */
    @FormUrlEncoded
    @POST("invite/bindAccount")
    fun bindAccount(@Field("real_name") realName: String, @Field("account") account: String) : Observable<BaseResult<Any>>

    /**
     * 拉黑
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("black/pullBlack")
    fun pullBlack(@Field("user_id") userId: String) : Observable<BaseResult<Any>>

    /**
     * 绑定微信
     * @return
     */
    @FormUrlEncoded
    @POST("user/bindWechat")
    fun bindWechat(@Field("code") code: String) : Observable<BaseResult<Any>>

    /**
     * 解绑微信
     * @return
     */
    @POST("user/untieWechat")
    fun untieWechat() : Observable<BaseResult<Any>>

    /**
     * GET whose Int map entries become query parameters. The reply data is a list of UserInfo, the
     * same model that getUserInfo returns as a single object.
     */
    @GET("user/scanLog")
    fun scanLog(@QueryMap mMap: Map<String, Int>) : Observable<BaseResult<MutableList<UserInfo>>>
}
