/*
 * Carries nullable, mutable phone, send_type and ticket values, each defaulting to null.
 */
package com.lorlara.fallinlove.entity.login

data class SendCodeEntity(var phone: String? = null, var send_type: String? = null,var ticket: String? = null) {}
// 发送验证码
