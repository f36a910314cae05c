/*
 * Mutable data holder for version details; version_code defaults to 0, and every other field
 * defaults to null.
 */
package com.lorlara.fallinlove.entity.mine

data class Version(
    var version_code: Int = 0,
    var new_version: String? = null,
    var package_size: String? = null,
    var content: String? = null,
    var download_url: String? = null,
    var enforce: Int? = null
)
