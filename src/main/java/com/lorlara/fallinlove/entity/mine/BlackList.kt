/*
 * Wraps a list of BlackInfo entries, empty by default, with a nullable total string.
 */
package com.lorlara.fallinlove.entity.mine

data class BlackList(
    var data: List<BlackInfo> = arrayListOf(),
    var total: String? = null
)
