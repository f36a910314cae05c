/*
 * Describes one privilege with nullable text fields and a non-null level.
 */
package com.lorlara.fallinlove.entity.mine

/**
 * Only level is non-null, defaulting to "0"; every other field may be null.
 */
data class Privilege(
    var id: String? = null,
    var privilege_type: String? = null,
    var name: String? = null,
    var icon: String? = null,
    var icon_failure: String? = null,
    var description: String? = null,
    /**
     * 伪字段，等级
     */
    var level: String = "0"
)
