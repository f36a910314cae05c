/*
 * Gives the shared BaseResult type a concrete BlackList payload type.
 */
package com.lorlara.fallinlove.entity.mine

import com.lorlara.common.network.base.BaseResult

class BlackListEntity : BaseResult<BlackList>()
