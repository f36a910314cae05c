package com.lorlara.nim.utils.storage

/**
 * A kind of file the app writes: its folder under the storage root and the free space it needs.
 */
enum class StorageType(val folder: String, val minSpace: Long) {
    TYPE_TEMP("temp", 10L * 1024 * 1024),
    TYPE_VIDEO("video", 100L * 1024 * 1024)
}
