/*
 * Card adapter for followed users that shows idle state, name, avatar and a follow button, with
 * load-more support. Taps on the follow button are reported as a child click.
 */
package com.lorlara.fallinlove.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.extension.loadRoundImage
import com.lorlara.common.extension.px
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.home.Girl

class HomeEmptyAttentionAdapter : BaseQuickAdapter<Girl, BaseViewHolder>(R.layout.item_attention_attention),
        LoadMoreModule {
    init {
        addChildClickViewIds(R.id.tvAttentionAttention)
    }

    override fun convert(holder: BaseViewHolder, item: Girl) {
        // Only an is_idle value of "1" counts as idle. Any other value, including null, shows busy
        // and marks the state view selected.
        holder.setText(R.id.tvState, (if (item.is_idle == "1") "空闲" else "忙碌"))
                .setText(R.id.tvName, item.nickname)
                .setText(R.id.tvAttentionAttention, if (item.is_follow == "1") R.string.followed else R.string.attention)
        // The avatar loads with rounded corners of px(5), and only when its URL is not null.
        item.avatar?.let { holder.getView<ImageView>(R.id.ivAVatarCommon).loadRoundImage(it, px(5)) }
        holder.getView<TextView>(R.id.tvState).isSelected = item.is_idle != "1"
        // Both the follow label and this selected state depend on is_follow being exactly "1".
        holder.getView<TextView>(R.id.tvAttentionAttention).isSelected = item.is_follow == "1"
    }
}
