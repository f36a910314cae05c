package com.lorlara.fallinlove.entity.message

// 礼物
data class Gift(
    val id: String? = "",
    val gift_id: String? = "",
    val num: String? = "",
    val type: Int? = 0,
    val name: String? = null,
    val img: String? = null,
    val effect_img: String? = null,
    val coin: String? = null
)
