/*
 * Immutable banner record whose id, title, image and url are all nullable.
 */
package com.lorlara.fallinlove.entity.home

data class Banner(
    val id: String? = null,
    val title: String? = null,
    val image: String? = null,
    val url: String? = null
)
