package com.lorlara.fallinlove.entity.mine

/**
 * user may be null, but privilege always starts as an empty list.
 */
data class LaveInfo(
        var user: UserLave? = null,
        var privilege: MutableList<Privilege> = mutableListOf()
)
