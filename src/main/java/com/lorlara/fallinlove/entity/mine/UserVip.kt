/*
 * Mutable holder of a user's VIP state: vip_id defaults to "0", privilege_ids to an empty list,
 * every other field to null.
 */
package com.lorlara.fallinlove.entity.mine

data class UserVip(
    var id: String? = null,
    var nickname: String? = null,
    var avatar: String? = null,
    var vip: String? = null,
    var vip_id: String = "0",
    var vip_end_time: String? = null,
    var vip_end_day: String? = null,
    var privilege_ids: MutableList<String> = mutableListOf()
)
