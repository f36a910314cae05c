package com.lorlara.fallinlove.fallinlovdatasource.api

import com.lorlara.common.entity.UserInfo
import com.lorlara.common.network.base.BaseApi
import com.lorlara.common.network.base.BaseResult
import com.lorlara.fallinlove.entity.login.SendCodeEntity
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface LoginApi: BaseApi {

    /**
     * 发送验证码
     * @param type
     * @param mobile
     * @return
     */
    @FormUrlEncoded
    @POST("common/sendSms")
     fun sendCode(@Field("send_type") type: Int, @Field("phone") mobile: String): Observable<BaseResult<SendCodeEntity>>

    /**
     * 登录
     * @param loginType
     * @param mobile
     * @param sendType
     * @param code
     * @param password
     * @param inviter
     * @param deviceId
     * @return
     */
    @FormUrlEncoded
    @POST("login/doLogin")
    fun doLogin(@Field("login_type") loginType: Int, @Field("phone") mobile: String?, @Field("send_type") sendType: Int?, @Field("code") code: String?, @Field("password") password: String?, @Field("inviter") inviter: String?, @Field("imei") deviceId: String): Observable<BaseResult<UserInfo>>

    /**
     * 登录
     * @param loginType
     * @param token
     * @param opToken
     * @param operator
     * @param inviter
     * @param deviceId
     * @return
     */
    @FormUrlEncoded
    @POST("login/doLogin")
    fun doLoginByToken(@Field("login_type") loginType: Int, @Field("token") token: String, @Field("opToken") opToken: String, @Field("operator") operator: String, @Field("inviter") inviter: String?, @Field("imei") deviceId: String): Observable<BaseResult<UserInfo>>

    /**
     * 退出登录
     * @return
     */
    @GET("user/logout")
    fun logout(): Observable<BaseResult<Any>>

    /**
     * 获取重置密码验证码
     * @param phone
     * @return
     */
    @FormUrlEncoded
    @POST("user/retrievePassword1")
    fun resetPassword(@Field("phone") phone: String): Observable<BaseResult<SendCodeEntity>>

    /**
     * 重置密码第二步
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("user/retrievePassword2")
    fun resetPassword2(@FieldMap params : Map<String, String>): Observable<BaseResult<SendCodeEntity>>

    /**
     * 重置密码第三步
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("user/retrievePassword3")
    fun resetPassword3(@FieldMap params : Map<String, String>): Observable<BaseResult<SendCodeEntity>>

    /**
     * 修改用户信息
     * @param avatar
     * @param nickname
     * @param sex
     * @return
     */
    @FormUrlEncoded
    @POST("user/editUserInfo")
    fun editUserInfo(@Field("avatar") avatar: String?, @Field("nickname") nickname: String?, @Field("sex") sex: Int): Observable<BaseResult<Any>>

    /**
     * 第三方登录
     * @param id
     * @param ticket
     * @param phone
     * @param invite_code
     * @param code
     * @return
     */
    @FormUrlEncoded
    @POST("user/oauthBindMobile")
    fun oauthBindMobile(@Field("id") id: String, @Field("ticket") ticket: String, @Field("phone") phone: String, @Field("code") code: String, @Field("invite_code") invite_code: String?): Observable<BaseResult<UserInfo>>

    /**
     * 设置密码
     * @param password
     * @param ticket
     * @param account_type
     * @return
     */
    @FormUrlEncoded
    @POST("user/setPasswordByTicket")
    fun setPasswordByTicket(@Field("password") password: String, @Field("ticket") ticket: String, @Field("type") account_type: Int): Observable<BaseResult<Any>>

    /**
     * Second phone change step; the map is posted as form fields and the reply is read as
     * SendCodeEntity.
     */
    @FormUrlEncoded
    @POST("user/resetPhone2")
    fun resetPhone2(@FieldMap params : Map<String, String>) : Observable<BaseResult<SendCodeEntity>>

    /**
     * Third phone change step; its payload is typed Any.
     */
    @FormUrlEncoded
    @POST("user/resetPhone3")
    fun resetPhone3(@FieldMap params : Map<String, String>) : Observable<BaseResult<Any>>
}
