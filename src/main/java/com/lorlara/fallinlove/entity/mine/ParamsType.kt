package com.lorlara.fallinlove.entity.mine

/*
    参数实体
 */
data class ParamsType(
    var id: String? = null,
    var type: String? = null
)
