/*
 * Carries nullable call-eligibility data such as cost, minutes, deduction type, coin balance and
 * online, idle and disturb flags, all defaulting to null.
 */
package com.netease.nim.avchatkit.common.entity

data class CanCall(
    val is_can_initiate: Int? = null,
    val minute: String? = null,
    val video_cost: String? = null,
    val deduction_type: Int? = null,
    val balance_coin: Long? = null,
    val is_disturb: Int? = null,
    val is_online: Int? = null,
    val is_idle: Int? = null
)
