/*
 * Mutable holder for one leaderboard row, where every field, counts and coin included, is a
 * nullable String.
 */
package com.lorlara.fallinlove.entity.friend

class LeaderBoard(
    var id: String? = null,
    var num: String? = null,
    var perfect_num: String? = null,
    var nickname: String? = null,
    var avatar: String? = null,
    var coin: String? = null,
    var minute: String? = null
)
