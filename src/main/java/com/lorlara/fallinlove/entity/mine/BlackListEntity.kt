package com.lorlara.fallinlove.entity.mine

import com.alipay.tscenter.biz.rpc.vkeydfp.result.BaseResult

/**
 * Not a data class, so equality is by reference; data may be null.
 */
class BlackListEntity(
        var data: BlackList? = null
) : BaseResult()
