/*
 * Mutable record for one entry held in a BlackList, with every field typed as a string.
 */
package com.lorlara.fallinlove.entity.mine

/**
 * Only level is non-null, defaulting to "0"; all other fields default to null.
 */
data class BlackInfo(
    var user_id: String? = null,
    var nickname: String? = null,
    var avatar: String? = null,
    var yx_accid: String? = null,
    var num: String? = null,
    var age: String? = null,
    var level: String = "0",
    var level_icon: String? = null,
    var vip: String? = null,
    var vip_icon: String? = null,
    var is_idle: String? = null,
    var id: String? = null,
    var create_time: String? = null
)
