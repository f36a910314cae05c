package com.lorlara.fallinlove.entity.mine

import com.alipay.tscenter.biz.rpc.vkeydfp.result.BaseResult

/**
 * The data payload defaults to null, so callers must handle a result without it.
 */
class RechargeEntity(val data: Config? = null) : BaseResult()
