/*
 * Describes one privilege and whether the user holds it, as a mutable data class.
 */
package com.lorlara.fallinlove.entity.mine

/**
 * Shares Privilege's text fields, adds type and timestamps, and drops level; have is an Int
 * defaulting to 0 (not owned), while every other field is a nullable string.
 */
data class PrivilegeEntity(

    var id: String? = null,
    /**
     * 行会ID
     */
    var type: String? = null,
    /**
     * 特权类型 guild：行会
     */
    var privilege_type: String? = null,
    /**
     * 名称
     */
    var name: String? = null,
    /**
     * icon
     */
    var icon: String? = null,
    /**
     * 失效图片
     */
    var icon_failure: String? = null,
    /**
     * 描述
     */
    var description: String? = null,
    /**
     * 创建时间
     */
    var create_time: String? = null,
    /**
     * 更新时间
     */
    var update_time: String? = null,
    /**
     * 用户是否拥有该特权 0：未拥有  1：拥有
     */
    var have: Int = 0
)
