/*
 * Binds one gift to an item_send_gift_blur row: name, price, a count shown only when above zero, a
 * circle-cropped Glide image and the row's selected state.
 */
package com.netease.nim.avchatkit.common.popup

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.netease.nim.avchatkit.R
import com.netease.nim.avchatkit.common.entity.Gift

class GiftBlurAdapter : BaseQuickAdapter<Gift, BaseViewHolder>(
    R.layout.item_send_gift_blur
) {
    override fun convert(holder: BaseViewHolder, item: Gift) {
        run {
            holder
                .setText(R.id.tvGiftName, item.name)
                .setText(R.id.tvPrice, item.coin)
                .setVisible(R.id.tvGiftCount, (item.num ?: "0").toInt() > 0)
                .setText(R.id.tvGiftCount, item.num)
            holder.getView<ImageView>(R.id.ivAvatar).let {
                Glide.with(it).asBitmap().circleCrop().load(item.img).into(it)
            }
            // Setting isSelected lets the row's selector drawables reflect the gift's selected
            // flag.
            holder.itemView.isSelected = item.selected
        }
    }
}
