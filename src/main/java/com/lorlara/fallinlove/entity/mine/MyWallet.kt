/*
 * Holds wallet amounts as nullable strings plus an optional GuildEntity.
 */
package com.lorlara.fallinlove.entity.mine

data class MyWallet(
    var balance_coin: String? = null,
    var period_gold: String? = null,
    var guild: GuildEntity? = null
)
