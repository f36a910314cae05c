/*
 * Binds one recommended user in the nested recommend list: a circle avatar, the nickname and a
 * follow button whose look comes from is_follow.
 */
package com.lorlara.fallinlove.adapter.holder

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.home.Girl

class HomeAnchorRecommendAdapter : BaseQuickAdapter<Girl, BaseViewHolder>(R.layout.item_attention_recommend) {

    override fun convert(holder: BaseViewHolder, item: Girl) {
        item.avatar?.let {
            holder.getView<ImageView>(R.id.ivAvatar).loadCircleImage(it)
        }
        holder.setText(R.id.tvNickName, item.nickname)
            .getView<TextView>(R.id.tvAttention).apply {
                // Only the string "1" counts as followed; any other value, null included, leaves
                // the button unselected with the attention text, so selection and label always
                // agree.
                isSelected = item.is_follow == "1"
                setText(if (item.is_follow == "1") R.string.followed else R.string.attention)
            }
    }
}
