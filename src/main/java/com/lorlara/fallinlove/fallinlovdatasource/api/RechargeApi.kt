/*
 * Declares the Retrofit endpoints for the recharge and VIP flow: read the recharge or VIP
 * configuration, create an order, then pay it by its order number. A separate call claims the VIP
 * gift.
 */
package com.lorlara.fallinlove.fallinlovdatasource.api

import com.lorlara.common.network.base.BaseApi
import com.lorlara.common.network.base.BaseResult
import com.lorlara.fallinlove.entity.mine.OrderCreateEntity
import com.lorlara.fallinlove.entity.mine.OrderPayEntity
import com.lorlara.fallinlove.entity.mine.RechargeEntity
import com.lorlara.fallinlove.entity.mine.VipListEntity
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface RechargeApi : BaseApi {
    /**
     * Unlike the other calls here, the body is parsed straight into RechargeEntity with no
     * BaseResult wrapper. recharge_type is sent as 1 when the caller omits it.
     */
    @GET("order/rechargeConfig")
    fun rechargeConfig(@Query("recharge_type") rechargeType: Int = 1): Observable<RechargeEntity>

    @GET("vip/getList")
    fun vipGetList(): Observable<BaseResult<VipListEntity>>

    @GET("vip/userVipInfo")
    fun userVipInfo(): Observable<BaseResult<VipListEntity>>

    /**
     * Retrofit drops a form field whose value is null, so only whichever of vip_id and recharge_id
     * is non-null gets sent.
     */
    @FormUrlEncoded
    @POST("order/create")
    fun orderCreate(@Field("type") type: String, @Field("vip_id") vipId: String?, @Field("recharge_id") rechargeId: String?): Observable<BaseResult<OrderCreateEntity>>

    @FormUrlEncoded
    @POST("order/pay")
    fun orderPay(@Field("order_number") orderNumber: String, @Field("pay_type") payType: String): Observable<BaseResult<OrderPayEntity>>

    @GET("vip/receiveGift")
    fun receiveGift(): Observable<BaseResult<Any>>
}
