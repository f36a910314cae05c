package com.lorlara.fallinlove.entity.message

// 礼物记录
data class GiftRecord(var headerPosition: Int = 0,
                      val date: String? = "", val avatar: String? = "",
                      val nickname: String? = null, val user_id: String? = null,
                      val name: String? = null, val description: String = "")
