/*
 * Upload reply: a BaseResult that carries an UploadEntity, plus an optional error string.
 */
package com.lorlara.fallinlove.entity.upload

import com.lorlara.common.network.base.BaseResult

data class UploadResponse(
    val error: String? = null
): BaseResult<UploadEntity>()
