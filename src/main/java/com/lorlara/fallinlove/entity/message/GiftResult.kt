package com.lorlara.fallinlove.entity.message

// 礼物结果
data class GiftResult(val balance: String? = null, val list: List<Gift>? = null)
