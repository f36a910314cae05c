/*
 * List item for a BaseRecyclerViewAdapterHelper multi-type adapter, holding a file path, an
 * uploaded url and a video cover.
 */
package com.lorlara.fallinlove.entity.dynamic

import com.chad.library.adapter.base.entity.MultiItemEntity

data class UploadUIEntity(
    var filePath: String? = null
) : MultiItemEntity {

    companion object {
        val TYPE_DATA = 0
        val TYPE_ADD = 1
    }

    var url: String? = null
    var videoCover: String? = null
    /**
     * Defaults to TYPE_DATA (0); the adapter picks the item's layout from this value.
     */
    override var itemType: Int = TYPE_DATA
}
