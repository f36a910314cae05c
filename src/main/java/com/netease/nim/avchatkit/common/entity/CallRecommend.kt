/*
 * Holds one recommended user's profile as nullable fields, each defaulting to null when a value is
 * absent.
 */
package com.netease.nim.avchatkit.common.entity

data class CallRecommend(
    val user_id: String? = null,
    val nickname: String? = null,
    val video_coin: String? = null,
    val avatar: String? = null,
    val sex: Int? = null,
    val age: Int? = null,
    val yx_accid: String? = null,
    val city: String? = null
)
