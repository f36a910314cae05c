/*
 * Fills one list row from a Girl: nickname, optional city, round avatar, gender and age, VIP
 * badge, level, and an idle or busy label. LoadMoreModule supplies the load-more footer that the
 * fragment turns on and off.
 */
package com.lorlara.fallinlove.ui.message

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.setBgVip
import com.lorlara.common.extension.setGenderAndAge
import com.lorlara.common.extension.setLevel
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.home.Girl
import android.view.View

class AssistantAdapter(layoutResId: Int) :
    BaseQuickAdapter<Girl, BaseViewHolder>(layoutResId), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: Girl) {
        // The location view is hidden when city is null or empty and shown otherwise.
        holder.setText(R.id.tvNickname, item.nickname)
            .setText(R.id.tvLocation, item.city)
            .setGone(R.id.tvLocation, item.city.isNullOrEmpty())
            .getView<ImageView>(R.id.ivAvatar).apply {
                // When avatar is null, no image load is started for this row.
                item.avatar?.let { loadCircleImage(it) }
            }
        holder.getView<TextView>(R.id.tvGenderAndAge).setGenderAndAge(item.sex, item.age)
        holder.getView<ImageView>(R.id.ivVipLevel).setBgVip(item.vip_id)
        holder.getView<TextView>(R.id.tvLevel).setLevel(item.is_anchor, item.level)
        // "1" means idle; any other value is shown as busy with the selected state.
        holder.setText(R.id.tvIsIdle, if (item.is_idle == "1") "空闲" else "忙碌")
            .getView<View>(R.id.tvIsIdle).apply {
                // A null is_idle also counts as busy here, so the label is in the selected state.
                isSelected = item.is_idle != "1"
            }
    }
}
