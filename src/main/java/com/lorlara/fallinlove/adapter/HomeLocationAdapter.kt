/*
 * Binds rows for nearby users: name, city, distance, avatar, gender and age badge, VIP badge,
 * level and idle state, with load-more support. Drawing the badges is left to the common extension
 * functions.
 */
package com.lorlara.fallinlove.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.entity.UserInfo
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.setBgVip
import com.lorlara.common.extension.setGenderAndAge
import com.lorlara.common.extension.setLevel
import com.lorlara.fallinlove.R

class HomeLocationAdapter : BaseQuickAdapter<UserInfo, BaseViewHolder>(R.layout.item_home_location), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: UserInfo) {

        holder.setText(R.id.tvRecommendName, item.nickname)
                .setText(R.id.tvRecommendLocation, item.city)
                .setText(R.id.tvRecommendDistance, "距离你" + item.distance)
        // A null avatar skips the image load.
        item.avatar?.let {
            holder.getView<ImageView>(R.id.ivRecommendAvatar).loadCircleImage(it)
        }
        //年龄，性别
        holder.getView<TextView>(R.id.tvAgeSex).setGenderAndAge(item.sex, item.age)

        //vip
        holder.getView<ImageView>(R.id.ivVIP).setBgVip(item.vip_id)


        //等级
        val level = holder.getView<TextView>(R.id.tvLevel)
        // The level display uses both the anchor flag and the level value.
        level.setLevel(item.is_anchor, item.level)

        // Follows the same rule as the follow list: only "1" is idle, and any other value reads
        // busy and sets the view selected.
        holder.setText(R.id.tvFree, if (item.is_idle == "1") "空闲" else "忙碌")
                .getView<TextView>(R.id.tvFree).isSelected = item.is_idle != "1"
    }
}
