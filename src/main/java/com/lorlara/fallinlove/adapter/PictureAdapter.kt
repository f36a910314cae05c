/*
 * Treats each string item as an image source and loads it with the crop loader into the row's
 * ivVideo view, one row per image.
 */
package com.lorlara.fallinlove.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.extension.loadCropImage
import com.lorlara.fallinlove.R

class PictureAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_video_picture) {
    override fun convert(holder: BaseViewHolder, item: String) {
        holder.getView<ImageView>(R.id.ivVideo).loadCropImage(item)
    }
}
