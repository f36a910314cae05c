package com.lorlara.fallinlove.entity.mine

/**
 * 公会
 */
data class GuildEntity(
    val id: String? = null,
    val name: String? = null,
    val create_time: String? = null
)
