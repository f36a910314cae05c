/*
 * Groups three Int flags, zero by default, with an optional ApplyInfo.
 */
package com.lorlara.fallinlove.entity.mine

data class ApplyDetail(
    var is_real: Int = 0,
    var is_guild: Int = 0,
    var is_bank: Int = 0,
    var info: ApplyInfo? = null
)
