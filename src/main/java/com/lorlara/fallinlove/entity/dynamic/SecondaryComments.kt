/*
 * Keeps a mutable list of Comment items under secondaryData, starting empty by default.
 */
package com.lorlara.fallinlove.entity.dynamic

data class SecondaryComments(
    var secondaryData: MutableList<Comment> = arrayListOf()
)
