/*
 * Holds one invite record where recharge_money, commission and create_time are nullable strings,
 * so callers must parse any numbers or times.
 */
package com.lorlara.fallinlove.entity.mine

data class InviteEntity(
        var id: String? = null,
        var user_id: String? = null,
        var nickname: String? = null,
        var num: String? = null,
        var recharge_money: String? = null,
        var commission: String? = null,
        var create_time: String? = null
)
