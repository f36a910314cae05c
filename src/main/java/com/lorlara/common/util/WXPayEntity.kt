/*
 * Gson-mappable data holder whose properties read and write the lowercase JSON keys named in each
 * SerializedName, such as partnerid and noncestr; every field defaults to an empty string.
 */
package com.lorlara.common.util

import com.google.gson.annotations.SerializedName

data class WXPayEntity(
    @SerializedName(value = "appid")
    var appId: String = "",
    @SerializedName(value = "partnerid")
    var partnerId: String = "",
    @SerializedName(value = "prepayid")
    var prepayId: String = "",
    @SerializedName(value = "timestamp")
    var timestamp: String = "",
    @SerializedName(value = "noncestr")
    var nonceStr: String = "",
    @SerializedName(value = "package")
    var packageValue: String ="",
    @SerializedName(value = "sign")
    var sign: String = "",
)
