/*
 * Holds three nullable string fields that default to null, so any can be absent.
 */
package com.lorlara.fallinlove.entity.mine

data class Customer(
        var type: String? = null,
        var name: String? = null,
        var account: String? = null
)
