/*
 * Holds one message record whose fields all default to null, so an instance can be built from
 * partial data.
 */
package com.lorlara.fallinlove.entity.mine

data class MessageEntity(
        var id: String? = null,
        var type: String? = null,
        var title: String? = null,
        var content: String? = null,
        var scene: String? = null,
        var user_type: String? = null,
        var guild_id: String? = null,
        var create_time: String? = null,
        var date: String? = null,
        var hour: String? = null,
        var is_read: String? = null,
        var params: ParamsType? = null
)
