/*
 * Holds share content (title, description, image, url), with a mutable type that defaults to 1.
 */
package com.lorlara.fallinlove.entity.dynamic

data class ShareInfo(
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    val url: String? = null,
    var type: Int = 1
)
