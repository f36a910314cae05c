/*
 * Holds one recharge record as a mutable data class whose fields all have defaults.
 */
package com.lorlara.fallinlove.entity.mine

/**
 * Only type is a non-null Int, defaulting to 1.
 */
data class Recharge(
    var id: String? = null,
    var type: Int = 1,
    var money: String? = null,
    var coin: String? = null,
    var sort: String? = null,
    var status: String? = null,
    var create_time: String? = null
)
