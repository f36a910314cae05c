package com.lorlara.common.entity

/**
 * An upload token for one module, valid for expires seconds from createTime (ms, set on arrival).
 */
data class UploadEntity(
    val token: String? = null,
    val upload_url: String? = null,
    val expires: Long? = null,
    var createTime: Long? = null
)
