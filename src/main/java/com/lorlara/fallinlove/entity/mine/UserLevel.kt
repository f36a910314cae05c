/*
 * Holds a user's level and coin figures, with coin amounts kept as nullable strings.
 */
package com.lorlara.fallinlove.entity.mine

/**
 * Only level and is_anchor are Int, defaulting to 0; every other field is a nullable string
 * defaulting to null.
 */
data class UserLevel(
    var id: String? = null,
    var nickname: String? = null,
    var avatar: String? = null,
    var level: Int = 0,
    var sum_coin: String? = null,
    var is_anchor: Int = 0,
    var level_icon: String? = null,
    var is_next_level:String? = null,
    var upgrade_level:String? = null,
    var upgrade_coin:String? = null,
    var lack_coin:String? = null,
)
