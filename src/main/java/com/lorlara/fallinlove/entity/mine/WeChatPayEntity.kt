/*
 * Holds WeChat Pay order fields parsed by Gson, all defaulting to empty strings; the JSON key
 * "package" maps to packageName because package is a Kotlin keyword.
 */
package com.lorlara.fallinlove.entity.mine

import com.google.gson.annotations.SerializedName

data class WeChatPayEntity(
    var partnerid:String = "",//微信支付商户号
    var prepayid:String = "",//微信支付预付单号
    @SerializedName("package")
    var packageName:String = "",
    var timestamp:String = "",//时间戳
    var appid:String = "",//应用ID
    var noncestr:String = "",//随机字符串
    var sign:String = ""//签名

)
