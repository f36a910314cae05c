/*
 * Upload reply payload whose fields are all nullable with null defaults; only video_cover is a
 * var, so it can be reassigned.
 */
package com.lorlara.fallinlove.entity.upload

data class UploadEntity(
    val create_time: String? = null,
    val img_key: String? = null,
    val img_path: String? = null,
    val module: String? = null,
    val uid: Long? = null,
    val user_type: Long? = null,
    var video_cover: String? = null
)
