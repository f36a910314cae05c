/*
 * Pairs a read-only attention list with a mutable recommend list of Girl entries.
 */
package com.lorlara.fallinlove.entity.home

data class AttentionRecommend(
    val attention: List<Girl>? = null,
    val recommend: MutableList<Girl>? = null
)
