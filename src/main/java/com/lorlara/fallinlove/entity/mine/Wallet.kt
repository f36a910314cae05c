/*
 * Data class carrying only a nullable id, which defaults to null.
 */
package com.lorlara.fallinlove.entity.mine

data class Wallet(
    var id: String? = null
)
