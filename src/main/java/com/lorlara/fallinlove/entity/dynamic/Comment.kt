/*
 * Holds one comment as plain data; child nests further comments of the same type.
 */
package com.lorlara.fallinlove.entity.dynamic

/**
 * Every property has a default, so it can be built with no arguments; counts such as favors are
 * strings.
 */
data class Comment(
    var id: String? = null,
    var user_id: String? = null,
    var pid: String? = null,
    var article_id: String? = null,
    var content: String? = null,
    var favors: String? = null,
    var create_time: String? = null,
    var nickname: String? = null,
    var is_anchor: Int = 0,
    var yx_accid: String? = null,
    var level: String? = null,
    var avatar: String? = null,
    var star: String? = null,
    var vip: String? = null,
    var reply_num: String? = null,
    var tran_time: String? = null,
    var vip_icon: String? = null,
    var level_icon: String? = null,
    var is_favor: Int = 0,
    var child_more: String? = null,
    var child: List<Comment>? = null,
)
