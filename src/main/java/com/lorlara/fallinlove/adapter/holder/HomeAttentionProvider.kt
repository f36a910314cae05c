/*
 * Binds one followed user card for the ATTENTION view type, showing the nickname, a cropped avatar
 * and an idle or busy state label.
 */
package com.lorlara.fallinlove.adapter.holder

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.extension.loadCropImage
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.HomeAttentionAdapter
import com.lorlara.fallinlove.entity.home.Girl

class HomeAttentionProvider : BaseNodeProvider() {


    override val itemViewType: Int = HomeAttentionAdapter.ATTENTION
    override val layoutId: Int = R.layout.item_attention

    override fun convert(holder: BaseViewHolder, item: BaseNode) {
        // The safe cast means any node that is not a Girl binds nothing.
        val girl =item as? Girl
        girl?.let {
            // An is_idle of "1" shows the idle label with the state view unselected; any other
            // value, null included, shows busy and selects it.
            holder.setText(R.id.tvState, if (girl.is_idle=="1"){"空闲"}else{"忙碌"})
                .setText(R.id.tvNickName, girl.nickname)
            girl.avatar?.let {
                holder.getView<ImageView>(R.id.ivAvatar).loadCropImage(it)
            }
            holder.getView<View>(R.id.tvState).isSelected = girl.is_idle != "1"
        }
    }

}
