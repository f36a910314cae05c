package com.lorlara.fallinlove.entity.mine

/**
 * Prices and day are Strings; privilege_ids is typed read-only despite its mutable default.
 */
data class VipEntity(
    var id: String? = null,
    var name: String? = null,
    var icon: String? = null,
    var price: String? = null,
    var sale_price: String? = null,
    var day: String? = null,
    var privilege_ids: List<String> = mutableListOf(),
    var remark: String? = null
)
