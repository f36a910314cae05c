/*
 * Declares a concrete subclass of BaseResult.
 */
package com.lorlara.fallinlove.entity.mine

import com.lorlara.common.network.base.BaseResult

/**
 * Fixes BaseResult's type argument to Config, leaving a non-generic class.
 */
class RechargeEntity : BaseResult<Config>()
