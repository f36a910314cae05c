package com.lorlara.fallinlove.entity.mine

/**
 * Prices and day are Strings.
 */
data class VipEntity(
    var id: String? = null,
    var name: String? = null,
    var icon: String? = null,
    var price: String? = null,
    var sale_price: String? = null,
    var day: String? = null,
    var privilege_ids: MutableList<String> = mutableListOf(),
    var remark: String? = null
)
