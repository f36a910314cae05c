package com.lorlara.fallinlove.entity.mine

/**
 * 生成订单返回值
 */
class OrderCreateEntity(var order_number: String? = null, var money: String? = null)
