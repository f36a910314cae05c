/*
 * Pairs optional comment text with an optional SecondaryComments holder, both null by default.
 */
package com.lorlara.fallinlove.entity.dynamic

data class CommentEntity(
    var content: String? = null,
    var secondary: SecondaryComments? = null
)
