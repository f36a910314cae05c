/*
 * Holds a user's profile fields as a mutable data class; every property has a default, so it can
 * be built with no arguments.
 */
package com.lorlara.fallinlove.entity.mine

/**
 * Only vip_id and is_anchor are non-null, starting as the string "0" and the Int 0; the rest start
 * as null.
 */
data class UserInfoEntity(
    var user_id: String? = null,
    var nickname: String? = null,
    var avatar: String? = null,
    var yx_accid: String? = null,
    var num: String? = null,
    var age: String? = null,
    var level: String? = null,
    var level_icon: String? = null,
    var vip: String? = null,
    var vip_icon: String? = null,
    var vip_id: String = "0",
    var id: String? = null,
    var create_time: String? = null,
    var is_anchor: Int = 0,
)
