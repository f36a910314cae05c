/*
 * Mutable record of application fields, nearly all nullable strings defaulting to null.
 */
package com.lorlara.fallinlove.entity.mine

/**
 * Only status and remark are non-null, defaulting to 3 and an empty string, so reading them needs
 * no null check.
 */
data class ApplyInfo(
    var id:String? = null,
    var type:String? = null,
    var user_id:String? = null,
    var images:String? = null,
    var cover:String? = null,
    var video:String? = null,
    var status: Int = 3,
    var remark: String = "",
    var guild_id: String? = null,
    var real_name:String? = null,
    var account:String? = null,
    var bank_name:String? = null,
    var bank_branch:String? = null,
    var guild_name :String? = null,
    var create_time:String? = null
)
