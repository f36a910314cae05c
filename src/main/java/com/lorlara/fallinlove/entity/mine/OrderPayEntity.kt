/*
 * Pairs a payment type string, defaulting to "0", with untyped pay_data.
 */
package com.lorlara.fallinlove.entity.mine

data class OrderPayEntity(var pay_type: String="0", var pay_data: Any? = null)
