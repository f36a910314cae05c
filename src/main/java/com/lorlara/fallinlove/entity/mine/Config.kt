/*
 * Holds a list of Recharge entries, which starts empty rather than null, plus a nullable balance
 * string.
 */
package com.lorlara.fallinlove.entity.mine

data class Config(
        val config: MutableList<Recharge> = mutableListOf(),
        var balance_coin: String? = null
)
