/*
 * Holds a mutable list of Comment items, which starts empty by default.
 */
package com.lorlara.fallinlove.entity.dynamic

data class CommentDataEntity(
    var data: MutableList<Comment> = arrayListOf()
)
